/*
 * Formats each record as one trace line: a day-month-year and hour:minute:second:millisecond stamp
 * from the current clock, followed by the message, which callers begin with a column separator. A
 * message equal to headingLine is passed through without a stamp, and a thrown exception's stack
 * trace is appended after either form.
 */
package com.zebra.log.scanner;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * JAVA 단의 로깅을 하기 위한 Formatter class. 
 * 로그를 기록하기 위한 형식으로 로그를 기록하기 위해서 사용한다.
 */
public final class JCoreLogFormatter extends Formatter {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public static final String headingLine = "<ddmmyyyy> | <hh:mm:ss:ttt> | <severity> | <hostName> | <releaseVersion> | <component> | <logicalDevice> | <resultCode> | <description>\n\n";

    /**
     * 로그 형식을 지정해주기 위해서 사용 한다.
     * @param record 서비스에서 전달 받은 LOG 객체
     * @return String 지정된 로그의 형식
     */
    @Override
    public String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();

        // The header written by the setup class must match exactly to skip the timestamp.
        if (formatMessage(record).equals(headingLine)) {
            sb.append(headingLine);
        } else {
            Calendar calendar = Calendar.getInstance();

            sb.append(calendar.get(Calendar.DAY_OF_MONTH));
            sb.append("-");
            // Calendar.MONTH counts from 0, so adding 1 turns index 0 into month 1; no field is
            // zero-padded, so 5 stays 5.
            sb.append(calendar.get(Calendar.MONTH) + 1);
            sb.append("-");
            sb.append(calendar.get(Calendar.YEAR));
            sb.append(" | ");

            sb.append(calendar.get(Calendar.HOUR_OF_DAY));
            sb.append(":");
            sb.append(calendar.get(Calendar.MINUTE));
            sb.append(":");
            sb.append(calendar.get(Calendar.SECOND));
            sb.append(":");
            sb.append(calendar.get(Calendar.MILLISECOND));

            // No separator is added here because the logger's messages already start with " | ".
            sb.append(formatMessage(record));
            sb.append(LINE_SEPARATOR);
        }
        if (record.getThrown() != null) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                record.getThrown().printStackTrace(pw);
                pw.close();
                sb.append(sw.toString());
            } catch (Exception ex) {
            }
        }
        return sb.toString();
    }
}
