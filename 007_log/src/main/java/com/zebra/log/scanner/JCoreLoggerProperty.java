package com.zebra.log.scanner;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class JCoreLoggerProperty {

    static final String LOG_TRACE_FILE_NAME = "jpos_trace.properties";
    static final String MSI_KEY_LOGFILE_NAME = "logFileName";
    static final String MSI_KEY_LOGFILE_PATH = "logFilePath";
    static final String MSI_KEY_LOGFILE_SIZE = "logFileSize";
    static final String MSI_KEY_LOGFILE_COUNT = "logFileCount";
    static final String MSI_KEY_LOG_LEVEL = "logLevel";
    static final String MSI_KEY_SHOW_SENSITIVE_INFO = "showSensitiveInfo";
    static final String MSI_KEY_ENABLE_CIM_PROPERTY_FILE = "enableCimPropertyFile";
    FileInputStream fis = null;
    public boolean setProperty = true;
    Properties prop = null;

    public JCoreLoggerProperty() {
        OpenProperties();
    }

    /**
     * 로그를 기록하기 위한 설정을 파일을 열어서 확인하는 함수 입니다.
     * 로그 파일의 생성과 관련된 설정을 확인하여 로그 설정을 지정하게 된다.
     * 만약에 로그 설정에 대한 파일이 없다고 하면 로그를 기록하지 못하게 됩니다.
     */
    private void OpenProperties() {
        InputStream input = null;
        try {
            prop = new Properties();
            // The file is read from the classpath root. When it is missing, the stream is null and
            // load throws, which clears setProperty.
            input = JCoreLoggerProperty.class.getResourceAsStream("/" + LOG_TRACE_FILE_NAME);
            prop.load(input);
            input.close();
        } catch (Exception ex) {
            // While setProperty is false, SetUp never creates a file handler, so nothing is
            // written to a file.
            this.setProperty = false;
            System.err.println("Couldn't locate jpos_trace.properties file. JPOS trace will be disabled. ");
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * 파일을 생성할 경로를 찾아오는 함수 입니다.
     * @return String 로그 파일을 생성할 경로를 반환한다.
     */
    public String GetLogFilePath() {
        return prop.getProperty(MSI_KEY_LOGFILE_PATH);
    }

    /**
     * 파일을 어떤 이름으로 생성 할지 알려주는 함수 입니다.
     * @return String 로그가 지정된 파일 이름을 반환한다.
     */

    public String GetLogFileName() {
        StringBuilder strTmp = new StringBuilder();
        // A missing logFileName key puts "null" before the suffix.
        strTmp.append(prop.getProperty(MSI_KEY_LOGFILE_NAME));
        strTmp.append("SCANNER_");

        // hh is a 12-hour clock with no AM/PM, so runs twelve hours apart give the same name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd_hh-mm-ss");
        Date date = new Date();
        strTmp.append(sdf.format(date));
        return strTmp.toString();
    }

    /**
     * 현재 로그가 몇개의 파일이로 기록 될지를 알려주는 함수 입니다.
     * @return int 로그가 지정된 파일 카운트를 지정하는 값을 반환한다.
     */
    public int GetLogFileCount() {
        // A missing or non-numeric value throws NumberFormatException, unlike the level getters,
        // which fall back to 0.
        return Integer.parseInt(prop.getProperty(MSI_KEY_LOGFILE_COUNT));
    }

    /**
     * 현재 로그를 어느정도 크기의 파일들로 기록 할지를 알려주는 함수 입니다.
     * @return int 로그가 지정된 로그 파일의 크기를 지정하는 값을 반환한다.
     */
    public int GetLogFileSize() {
        return Integer.parseInt(prop.getProperty(MSI_KEY_LOGFILE_SIZE));
    }

    /**
     * 현재 로그를 어떤 레벨로 기록 할지를 알려주는 함수 입니다.
     * @return int 로그가 지정된 로그 기록을 몇레벨로 사용할지를 지정하는 값을 반환
     */
    public int GetLogLevel() {
        int logLevel;
        try {
            // A missing or unparsable value gives 0, so tracing is off by default.
            logLevel = Integer.parseInt(prop.getProperty(MSI_KEY_LOG_LEVEL));
        } catch (Exception ex) {
            logLevel = 0;
        }
        return logLevel;
    }

    /**
     * 기록되는 로그를 어떤 정보까지 기록 할지를 알려주는 함수 입니다.
     * @return int 로그가 지정된 로그 기록을 어떤 정보까지로 사용할지를 지정하는 값을 반환
     */
    public int GetShowSensitiveInfo() {
        int showSensitiveInfo;
        try {
            showSensitiveInfo = Integer.parseInt(prop.getProperty(MSI_KEY_SHOW_SENSITIVE_INFO));
        } catch (Exception ex) {
            showSensitiveInfo = 0;
        }
        return showSensitiveInfo;
    }

    public int GetEnableCimPropertyFile() {
        int CimPropertyFileFlag;
        try {
            CimPropertyFileFlag = Integer.parseInt(prop.getProperty(MSI_KEY_ENABLE_CIM_PROPERTY_FILE));
        } catch (Exception ex) {
            CimPropertyFileFlag = 0;
        }
        return CimPropertyFileFlag;
    }
}
