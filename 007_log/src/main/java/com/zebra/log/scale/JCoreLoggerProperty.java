/*
 * Reads the trace settings once, at construction, from jpos_trace.properties at the classpath
 * root, and exposes getters over them. If the resource is missing or unreadable, setProperty
 * becomes false and the properties stay empty. The level and sensitivity getters then fall back to
 * 0, while the path and name getters return null.
 */
package com.zebra.log.scale;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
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
	
    public boolean setProperty = true;
    FileInputStream fis = null;
	Properties prop = null;

	public JCoreLoggerProperty()
	{
		OpenProperties();
	}
	
	private void OpenProperties()
	{
		InputStream input = null;

		try 
		{ 			 		
	 		prop = new Properties();
	    	 
	    	// Load and read the property file
	    	input = JCoreLoggerProperty.class.getResourceAsStream("/" + LOG_TRACE_FILE_NAME);
	     
	    	// Load a properties file
	    	prop.load(input);
	    	input.close();
		} 
		catch (Exception ex) 
		{
			setProperty = false;
			System.err.println("Couldn't locate " + LOG_TRACE_FILE_NAME + "file. JPOS trace will be disabled." + " ");
		}	
		finally
		{
		 try 
		 {
			 if (input!=null) input.close();
		 } 		
		 catch (IOException e) 
		 {
			 e.printStackTrace();
		 }
		}
	}
	
	public String GetLogFilePath()
	{
		return prop.getProperty(MSI_KEY_LOGFILE_PATH);
	}
	
	public String GetLogFileName()
	{
		StringBuilder sbFileName = new StringBuilder() ;
		
		String strLogFileName =  prop.getProperty(MSI_KEY_LOGFILE_NAME);
		sbFileName.append(strLogFileName);
		sbFileName.append("SCALE_");
		// hh is the 12-hour clock field. Each call stamps the current time, so calls made in
		// different seconds return different names. A logFileName of trace_ gives trace_SCALE_
		// followed by the yyyy.MM.dd_hh-mm-ss time.
		DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd_hh-mm-ss");
		Date date = new Date();
		sbFileName.append(dateFormat.format(date));
				
		return sbFileName.toString();
	}
	
	public int GetLogFileSize()
	{
		// Unlike the level getters, a missing or non-numeric value throws NumberFormatException
		// here instead of falling back to a default.
		return Integer.parseInt(prop.getProperty(MSI_KEY_LOGFILE_SIZE));
	}
	
	public int GetLogFileCount()
	{
		return Integer.parseInt(prop.getProperty(MSI_KEY_LOGFILE_COUNT));
	}
	
	public int GetLogLevel()
	{
		int logLevel;
		try
		{
			logLevel = Integer.parseInt(prop.getProperty(MSI_KEY_LOG_LEVEL)); 
		}
		catch(Exception Ex)
		{
			logLevel = 0; //Default
		}
		
		return logLevel;
	}
	
	public int GetShowSensitiveInfo()
	{
		int nMode;
		
		try
		{			
			nMode = Integer.parseInt(prop.getProperty(MSI_KEY_SHOW_SENSITIVE_INFO));
		}
		catch(Exception Ex)
		{
			nMode = 0; // For safety try not to show sensitive info
		}
		
		return nMode;
	}	
}
