/*
 * Turns each log record into one text line. The heading row passes through unchanged, and any
 * other message gets the current local day-month-year and hour:minute:second:millisecond in front
 * of it. A thrown exception's stack trace is appended after either kind.
 */
package com.zebra.log.scale;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public final class JCoreLogFormatter extends Formatter 
{
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * JCoreLoggerSetup logs this exact text first. It already ends in two newlines, so the heading
     * branch adds no separator of its own.
     */
    public static final String headingLine = "<ddmmyyyy> | <hh:mm:ss:ttt> | <severity> | <hostName> | <releaseVersion> | <component> | <logicalDevice> | <resultCode> | <description>" + "\n" + "\n";
    
    @Override
    public String format(LogRecord logRecord) 
    {
        StringBuilder sb = new StringBuilder();

        // if the message as the same template of headingLine,than print only the message
        // Used by the logger.
        if (this.formatMessage(logRecord).equals(headingLine)) 
        {
            sb.append(headingLine);
        } 
        else 
        {
            // Fields are not zero-padded, so hour 9 and minute 7 print as 9:7. No separator
            // follows the milliseconds; the messages built by JCoreLogger begin with " | ", which
            // supplies it.
            Calendar cal = Calendar.getInstance();
            sb.append(cal.get(Calendar.DAY_OF_MONTH));
            sb.append("-");
            sb.append( ((cal.get(Calendar.MONTH)) + 1));
            sb.append("-");
            sb.append(cal.get(Calendar.YEAR));
            sb.append(" | ");
            sb.append(cal.get(Calendar.HOUR_OF_DAY));
            sb.append(":");
            sb.append(cal.get(Calendar.MINUTE));
            sb.append(":");
            sb.append(cal.get(Calendar.SECOND));
            sb.append(":");
            sb.append(cal.get(Calendar.MILLISECOND));

            sb.append(this.formatMessage(logRecord));
            sb.append(LINE_SEPARATOR);
        }
        
        // Runs for both branches. Any failure while printing the trace is swallowed, and the text
        // already built is still returned.
        if (logRecord.getThrown() != null) {
            try 
            {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                logRecord.getThrown().printStackTrace(pw);
                pw.close();
                sb.append(sw.toString());
            } 
            catch (Exception ex) 
            {
                /* ignored */
            }
        }
        return sb.toString();
    }
}
