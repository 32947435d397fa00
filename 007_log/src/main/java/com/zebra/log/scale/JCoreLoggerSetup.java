package com.zebra.log.scale;

import com.zebra.log.common.FileHandlerController;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JCoreLoggerSetup
{
    public static JCoreLoggerSetup jcls = null;
    private static final Logger LOGGER; 
	private static JCoreLoggerProperty jclp = null;
    public static FileHandler fileTxt = null;
    public static JCoreLogFormatter frmtTxt = null;

    static 
    {
        jcls = new JCoreLoggerSetup();
        LOGGER  = Logger.getLogger(JCoreLogger.class.getName());   
        frmtTxt = new JCoreLogFormatter();
        jclp = new JCoreLoggerProperty();
    }
     
    private JCoreLoggerSetup()
    {
    }

    public static void SetUp()
    {
        // Runs at most once: a created handler, or a missing properties file, makes later calls do
        // nothing.
        if((fileTxt == null) && (jclp.setProperty)) 
        {
            try 
            {
            	// Log level 0, also the value when the key is absent or invalid, opens no file at
            	// all.
            	if (jclp.GetLogLevel() > 0)
            	{
	            	File theDir = new File(jclp.GetLogFilePath());
	            	theDir.mkdirs();
	            	
		            // FileHandlerController handles file rolling and keeps only the most recent files
		            fileTxt = new FileHandlerController(jclp.GetLogFilePath() + File.separator + jclp.GetLogFileName(), 
		            	jclp.GetLogFileSize(), jclp.GetLogFileCount(), true,
		            	jclp.GetLogFilePath(), jclp.GetLogFileName(), "SCALE");
		
		            // set the formatter for text file output
		            fileTxt.setFormatter(frmtTxt);
		            
		            // Stops records from also reaching the console through the root logger's
		            // handlers.
		            LOGGER.setUseParentHandlers(false);
		            
		            // Check internal log level. All messages app level and above
		            // Any message below this level will be ignored
		            LOGGER.setLevel(Level.FINEST); // FINEST IS LOWEST
		            
		            // set handlers
		            LOGGER.addHandler(fileTxt);            
		            
		            // First row in the Log:
		           	// The formatter writes the heading row as it is, without date & time
		           	Log(JCoreLogFormatter.headingLine);
            	}
            } 
            catch (IOException ex)
            {
                ex.printStackTrace();
            } 
        }
    }
    
    public static JCoreLoggerSetup getInstance()
    {      
        return jcls;
    }

    public static void Log(String str_log)
    {
        // Logged at FINEST so every line passes the FINEST level set on the logger.
        LOGGER.finest(str_log);
    }
}
