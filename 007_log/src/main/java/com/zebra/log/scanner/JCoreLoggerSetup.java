/*
 * Owns the single file logger behind the scanner trace. The static block builds the instance,
 * formatter and property reader before any call; SetUp then attaches a size-rotated file handler
 * once, if the properties resource loaded and logLevel is above 0, and writes the heading line.
 * Log sends every line at FINEST to that logger.
 */
package com.zebra.log.scanner;

import com.zebra.log.common.FileHandlerController;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * jpos trace 설정 클래스.
 * 
 */
public class JCoreLoggerSetup {
    
    public static JCoreLoggerSetup jcls = null;
    private static final Logger LOGGER;
    private static JCoreLoggerProperty jclp = null;
    public static FileHandler fileTxt = null;
    public static JCoreLogFormatter frmtTxt = null;

    static {
        jcls = new JCoreLoggerSetup();
        LOGGER = Logger.getLogger(JCoreLogger.class.getName());
        frmtTxt = new JCoreLogFormatter();
        jclp = new JCoreLoggerProperty();
    }

    private JCoreLoggerSetup() {    	
    }

    /**
     * JCL T.F LOGGING초기설정을 셋업한다.
     * 이미 셋업이 되어 있으면, 새로 셋업하지 않는다.
     */
    public static void SetUp() {
        // fileTxt doubles as the done-once flag; an IOException leaves it null, so a later call
        // tries again.
        if (fileTxt == null && jclp.setProperty == true) {
            try {
                if (jclp.GetLogLevel() > 0) {
                    new File(jclp.GetLogFilePath()).mkdirs();

                    // create a TXT file handler
                    fileTxt = new FileHandlerController(
                            jclp.GetLogFilePath() + File.separator + jclp.GetLogFileName(),
                            jclp.GetLogFileSize(),
                            jclp.GetLogFileCount(),
                            true,
                            jclp.GetLogFilePath(),
                            jclp.GetLogFileName(),
                            "SCANNER");

                    // set the TXT formatter
                    fileTxt.setFormatter(frmtTxt);

                    // Parent handlers are cut off so trace lines go only to the file, and the
                    // FINEST level lets Log's records through.
                    LOGGER.setUseParentHandlers(false);
                    LOGGER.setLevel(Level.FINEST);
                    LOGGER.addHandler(fileTxt);

                    // log header
                    Log(JCoreLogFormatter.headingLine);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * JCL 로깅 설정.
     */
    public static JCoreLoggerSetup getInstance() {
        return jcls;
    }

    /**
     * JCL 로깅.
     * @param log
     */
    public static void Log(String log) {
        // Before SetUp succeeds the logger keeps its inherited level, which by default filters
        // FINEST records out.
        LOGGER.finest(log);
    }
}
