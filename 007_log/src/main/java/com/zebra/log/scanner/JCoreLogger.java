/*
 * Builds pipe-separated trace lines for a scanner service and passes them to JCoreLoggerSetup,
 * which writes them to its file logger. SetLogEntries should run first: it triggers the one-time
 * file setup, records component and host, and maps the caller's scanner instance to its logical
 * name. The Log overloads then fill columns from this shared static state, throwing a
 * JposException for failure codes on request or writing function traces gated by logLevel and
 * showSensitiveInfo.
 */
package com.zebra.log.scanner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

public class JCoreLogger {

    private static String computer = null;
    private static String component = null;
    private static JposEntry jpe = null;
    /**
     * Keyed by scanner instance object; Log looks up args[0] here for the logical device column,
     * so an unregistered object leaves that column empty.
     */
    public static HashMap<Object, String> instanceList = new HashMap<Object, String>();
    private static final String OS_NAME_WINDOWS_IDENTIFIER = "win";
    public static int JCL_HINT = 0;
    public static int JCL_NOTICE = 1;
    public static int JCL_WARNING = 2;
    public static int JCL_ERROR = 3;
    public static int JCL_FATALERROR = 4;

    public JCoreLogger() throws IOException {
        computer = InetAddress.getLocalHost().getHostName();
    }

    /**
     * 로그에 대한 정보를 얻어와서 로그설정을 정의하기 위해서 사용 됩니다.
     * JCoreLoggerSetup 클래스의 SetUp() 함수를 호출하여 CIM의 trace에 대한 설정 값들을 설정 해주는 부분입니다.
     */
    public static void SetLogEntries(JposEntry entry, Object scannerInstance) {
        String deviceCategory;
        JposEntry.Prop logicalName;
        // The returned instance is unused; SetUp does nothing once a file handler exists, so
        // repeated registrations share one log file.
        JCoreLoggerSetup.getInstance();
        JCoreLoggerSetup.SetUp();

        jpe = entry;
        // The entry is expected to carry deviceCategory and logicalName properties; a category of
        // Scanner gives the component JavaPOS_Scanner.
        deviceCategory = jpe.getProp("deviceCategory").getValueAsString();
        component = "JavaPOS_" + deviceCategory;
        logicalName = jpe.getProp("logicalName");
        instanceList.put(scannerInstance, logicalName.getValueAsString());
        try {
            computer = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            Logger.getLogger(JCoreLogger.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void removeScannerInstance(Object scannerInstance) {
        instanceList.remove(scannerInstance);
    }

    /**
     * Columns follow headingLine, with the date and time added later by the formatter. args[0]
     * selects the logical device and args[1] is the description. When raiseJException is true, any
     * result code other than JPOS_SUCCESS is thrown as a JposException after it has been logged.
     */
    public static void Log(boolean raiseJException, int messageType, int resultCode, Object... args) throws JposException {
        StringBuilder sb = new StringBuilder();

        sb.append(" | ");

        sb.append(messageType);
        sb.append(" | ");

        // Until the constructor or SetLogEntries runs, computer is null and is written as the text
        // null.
        sb.append(computer);
        sb.append(" | ");
        appendReleaseVersion(sb);
        sb.append(" | ");

        sb.append(component);
        sb.append(" | ");
        if (args.length > 0) {
            if (instanceList.containsKey(args[0])) {
                sb.append(instanceList.get(args[0]));
            }
        }
        sb.append(" | ");

        sb.append(resultCode);
        sb.append(" | ");

        sb.append((args.length > 1 ? args[1] : ""));

        JCoreLoggerSetup.Log(sb.toString());

        // The line is logged before the exception is thrown, so the failure is recorded even when
        // the caller is interrupted.
        if (resultCode != JposConst.JPOS_SUCCESS && raiseJException) {
            throw new JposException(resultCode, args.length > 1 ? args[1].toString() : "");
        }
    }

    /**
     * There is no logical device column here: the result code follows the component, then
     * localizedMsg and msg as two columns, and localizedMsg becomes the exception text.
     */
    public static void Log(boolean raiseJException, int messageType, int resultCode, String localizedMsg, String msg) throws JposException {
        StringBuilder sb = new StringBuilder();

        sb.append(" | ");

        sb.append(messageType);
        sb.append(" | ");

        sb.append(computer);
        sb.append(" | ");
        appendReleaseVersion(sb);
        sb.append(" | ");

        sb.append(component);
        sb.append(" | ");

        sb.append(resultCode);
        sb.append(" | ");

        sb.append(localizedMsg);
        sb.append(" | ");
        sb.append(msg);

        JCoreLoggerSetup.Log(sb.toString());

        if (resultCode != JposConst.JPOS_SUCCESS && raiseJException) {
            throw new JposException(resultCode, localizedMsg);
        }
    }

    /**
     * A separate property reader whose level and sensitivity settings are parsed again on each
     * trace call.
     */
    private static JCoreLoggerProperty jp = new JCoreLoggerProperty();

    public static final char JCL_FUNCTION_ENTRY = '+';
    public static final char JCL_FUNCTION_RETURN = '-';
    public static final char JCL_FUNCTION_EXCEPTION = '*';
    public static final char JCL_FUNCTION_INFO = '#';

    /**
     * Trace entry for function entry, return, exception or info, marked by messageType. The result
     * code is fixed at -2.
     */
    public static void Log(char messageType, String funcName, boolean sensitiveInfo, Object... args) {
        StringBuilder sb = new StringBuilder();

        sb.append(" | ");

        sb.append(JCL_HINT);
        sb.append(" | ");

        sb.append(computer);
        sb.append(" | ");
        appendReleaseVersion(sb);
        sb.append(" | ");

        sb.append(component);
        sb.append(" | ");
        if (args.length > 0) {
            if (instanceList.containsKey(args[0])) {
                sb.append(instanceList.get(args[0]));
            }
        }

        sb.append(" | ");
        int rc = -2;
        sb.append(rc);
        // From level 2 a column of marker plus function name is added, so '+' and open give +open.
        if (jp.GetLogLevel() >= 2) {

            sb.append(" | ");
            sb.append(messageType);
            sb.append(funcName);
        }
        sb.append(" | ");

        String delimiter = "";
        if (jp.GetLogLevel() >= 1) {
            // Arguments print when showSensitiveInfo is 1, or when it is 0 and the call is not
            // marked sensitive; any other value hides them all.
            if (jp.GetShowSensitiveInfo() == 1
                    || (jp.GetShowSensitiveInfo() == 0 && !sensitiveInfo)) {

                // Index 0 is the instance key, so values start at 1; nulls are skipped without a
                // comma, so (inst, a, null, 5) yields a,5.
                for (int i = 1; i < args.length; i++) {
                    if (args[i] == null) {
                        continue;
                    }

                    sb.append(delimiter);
                    sb.append(args[i].toString());

                    delimiter = ",";
                }
            }
        }

        JCoreLoggerSetup.Log(sb.toString());
    }

    /**
     * The version column is filled only on Windows and only when the package manifest supplies an
     * implementation version; otherwise it stays empty.
     */
    private static void appendReleaseVersion(StringBuilder sb) {
        if (JCoreLogger.class.getPackage().getImplementationVersion() != null) {
            if (System.getProperty("os.name").toLowerCase().contains(OS_NAME_WINDOWS_IDENTIFIER)) {
                sb.append("v" + JCoreLogger.class.getPackage().getImplementationVersion());
            } else {
                sb.append("");
            }
        } else {
            sb.append("");
        }
    }
}
