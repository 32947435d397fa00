/*
 * Builds pipe-separated lines in the order of the heading columns and hands them to
 * JCoreLoggerSetup, whose formatter adds the date and time. SetLogEntries must run first: it
 * starts the file logger and fills the shared static host, component and instance values that
 * every Log overload reads. Until then those columns print as null. The two result-code overloads
 * can also throw a JposException for a failed code. The character-marker overload traces function
 * entry, return and parameters under the level and sensitivity settings from the trace properties.
 */
package com.zebra.log.scale;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

public class JCoreLogger
{	 
	private static String computer   = null;
	private static String component= null;
     public static String instance = null;
    private static JposEntry jpe = null;
    
    private static final String OS_NAME_WINDOWS_IDENTIFIER = "win";
	//Level severity codes
    public static int JCL_HINT      = 0;
    public static int JCL_NOTICE    = 1;
    public static int JCL_WARNING   = 2;
    public static int JCL_ERROR     = 3;
    public static int JCL_FATALERROR= 4;
    
    public JCoreLogger() throws IOException{
    	computer = InetAddress.getLocalHost().getHostName();
    }
    
    /**
     * Calling getInstance forces JCoreLoggerSetup's static setup to run before SetUp opens the log
     * file; SetUp does nothing if a file handler already exists. A deviceCategory of Scale makes
     * the component column JavaPOS_Scale.
     */
    public static void SetLogEntries(JposEntry _jpe)
	{
    	//Get the instance of JCoreLoggerSetup and Start the logger
		JCoreLoggerSetup.getInstance();
		JCoreLoggerSetup.SetUp();
    	
    	jpe = _jpe;
    	 
        // Get the device category
    	String deviceCat = jpe.getProp("deviceCategory").getValueAsString();
    	component = "JavaPOS_" + deviceCat;
    	
		//Get device instance by logical name
        instance = jpe.getProp("logicalName").getValueAsString();
        
        try {
        	// If the lookup fails, the error is logged and computer keeps its previous value,
        	// which is null if it was never set.
        	computer = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            Logger.getLogger(JCoreLogger.class.getName()).log(Level.SEVERE, null, ex);
        }
	}
	
     /**
      * Produces " | type | host | version | component | instance | code | method" with no
      * description column. The line is written before the code check, so a failing call is logged
      * whether or not it throws.
      */
     public static void Log(boolean raiseJException, int messageType, int resultCode, String method)
	 throws JposException
	{	    	
		StringBuilder sbHeadingLine = new StringBuilder();
        sbHeadingLine.append(" | ");
        sbHeadingLine.append(messageType);
        sbHeadingLine.append(" | ");
        sbHeadingLine.append(computer);
        sbHeadingLine.append(" | ");
        appendReleaseVersion(sbHeadingLine);
        sbHeadingLine.append(" | ");
        sbHeadingLine.append(component);
        sbHeadingLine.append(" | ");
        sbHeadingLine.append(instance);
        sbHeadingLine.append(" | ");
        sbHeadingLine.append(resultCode);
        sbHeadingLine.append(" | ");
        sbHeadingLine.append(method);
        
       JCoreLoggerSetup.Log(sbHeadingLine.toString());   
       		
       //If we have some error code not NoError - raise JException
	   if (resultCode != JposConst.JPOS_SUCCESS) 
	   {
		   // A JPOS_SUCCESS code never throws. Any other code throws only when raiseJException is
		   // true, and the method name becomes the exception message.
		   if(raiseJException)
	   		throw new JposException (resultCode, method);
	   }  	    	
	}
	
     public static void Log(boolean raiseJException, int messageType, int resultCode, String method, String Description)
	 throws JposException
	{	    	
		StringBuilder sbHeadingLine = new StringBuilder();
        sbHeadingLine.append(" | ");
        sbHeadingLine.append(messageType);
        sbHeadingLine.append(" | ");
        sbHeadingLine.append(computer);
        sbHeadingLine.append(" | ");
        appendReleaseVersion(sbHeadingLine);
        sbHeadingLine.append(" | ");
        sbHeadingLine.append(component);
        sbHeadingLine.append(" | ");
        sbHeadingLine.append(instance);
        sbHeadingLine.append(" | ");
        sbHeadingLine.append(resultCode);
        sbHeadingLine.append(" | ");
        sbHeadingLine.append(method);
        sbHeadingLine.append(" | ");
        // There is no null check, so a null Description prints as the text null.
        sbHeadingLine.append(Description);
        
        JCoreLoggerSetup.Log(sbHeadingLine.toString());   
       		
       //If we have some error code not NoError - raise JException
	   if (resultCode != JposConst.JPOS_SUCCESS) 
	   {
		   if(raiseJException)
	   		throw new JposException (resultCode, method);
	   }  	    	
	}	
	
    /**
     * Loaded once when the class is initialised, so later edits to the properties file are not
     * seen. Without the file, its level reads as 0.
     */
    private static JCoreLoggerProperty jp = new JCoreLoggerProperty();
    public static final char JCL_FUNCTION_ENTRY = '+';
    public static final char JCL_FUNCTION_RETURN = '-';
    public static final char JCL_FUNCTION_EXCEPTION = '*';
    public static final char JCL_FUNCTION_INFO = '#';

    /**
     * Always logs severity JCL_HINT and result code -2. Take level 1, showSensitiveInfo 0,
     * ShowSensitive false and args 5, null, x: the line ends "... | -2 | 5,x". At level 2, a
     * column holding the marker and function name, such as "+open", is inserted before the
     * parameters.
     */
    public static void Log(char MessageType, String Funcname, boolean ShowSensitive, Object ... arg)
    {		
        StringBuilder sbHeadingLine = new StringBuilder();
        sbHeadingLine.append(" | ");
        sbHeadingLine.append(JCL_HINT);
        sbHeadingLine.append(" | ");
        sbHeadingLine.append(computer);
        sbHeadingLine.append(" | ");
        appendReleaseVersion(sbHeadingLine);
        sbHeadingLine.append(" | ");
        sbHeadingLine.append(component);
        sbHeadingLine.append(" | ");
        sbHeadingLine.append(instance);
        sbHeadingLine.append(" | ");
        sbHeadingLine.append(-2);
        
        // Build Message Type and Method
        if (jp.GetLogLevel() >= 2)
        {
        	sbHeadingLine.append(" | ");
        	sbHeadingLine.append(MessageType);
        	sbHeadingLine.append(Funcname);
        }
        
        sbHeadingLine.append(" | ");
        
        // Build the information params
        if (jp.GetLogLevel() >= 1)
        {
        	// Show sensitive will be yes and ShowSensitive is not True will put the param info, or
        	// Only when show sensitive is false and ShowSensitive is false then put the param info too.
        	if ((jp.GetShowSensitiveInfo() == 1) ||
        			(jp.GetShowSensitiveInfo() == 0) && (ShowSensitive==false))
        	{
        		String sep = "";
        		for (Object param : arg)
                {
        			if(param != null)
        			{
        				sbHeadingLine.append(sep);
        				sbHeadingLine.append(param.toString());
        				sep = ",";
        			}
	            }
        	}
        }
                                
        // Write to the file
        JCoreLoggerSetup.Log(sbHeadingLine.toString());
    }

    /**
     * Writes v plus the jar manifest's Implementation-Version only when the manifest has a version
     * and os.name contains "win". In every other case the version column stays empty.
     */
    private static void appendReleaseVersion(StringBuilder sbHeadingLine) {
        if (JCoreLogger.class.getPackage().getImplementationVersion()!=null) {
            if (System.getProperty("os.name").toLowerCase().contains(OS_NAME_WINDOWS_IDENTIFIER)) {
                sbHeadingLine.append("v"+JCoreLogger.class.getPackage().getImplementationVersion());
            } else {
                // non-Windows
                sbHeadingLine.append("");
            }
        } else {
            sbHeadingLine.append("");
        }
    }
}
