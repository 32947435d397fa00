/*
 * Formats a double with a fixed count of significant digits, as plain decimal text or as a
 * mantissa with an 'E' exponent. format(double) takes the decimal exponent from a base-10 log,
 * scales and rounds the value to sigDigit digits, then places the decimal point from that
 * exponent. Plain text longer than maxWidth falls back to the exponent form. Only Numbers can be
 * formatted through the Format overrides, and parsing returns nothing.
 */
package se.telsatia.breeze.common.util;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class RtScientificFormat extends Format
{

    /**
     * Multiplying a natural log by this constant gives its base-10 log.
     */
    private static final double k = 1 / Math.log(10.0D);

    private static double Log10(double value)
    {
        // Zero maps to 0 instead of the negative infinity Math.log would return.
        if (Double.compare(value, 0D) == 0)
            return 0D;

        return Math.log(value) * k;
    }

    private int sigDigit = 5;
    private int maxWidth = 8;
    private boolean SciNote = false;

    public RtScientificFormat()
    {
    }

    public RtScientificFormat(int sigDigit, int maxWidth, boolean sciNote)
    {
        this.setSigDigits(sigDigit);
        this.setMaxWidth(maxWidth);
        this.setScientificNotationStyle(sciNote);
    }

    public String format(double value)
    {
        if (Double.isInfinite(value))
        {
            // This check comes before the sign is handled, so negative infinity gets the same text
            // with no minus sign.
            return maxWidth < 8 ? "INF" : "Infinite";
        }

        if (Double.isNaN(value))
        {
            return "NaN";
        }

        double dTempValue = value;
        value = Math.abs(value);

        if (Double.compare(value, 0D) == 0)
            return "0";

        double Log = Log10(value);
        StringBuilder scratch = new StringBuilder(sigDigit + 3);

        // 'sign' holds the decimal exponent of the absolute value, e.g. 2 for 123.4.
        int sign = (int) Math.floor(Log);
        // For values of at least 1 that are exact multiples of the next power of ten, this lifts
        // the exponent when the log lands just under an integer, e.g. 1000 with a log of 2.999…
        // still gets 3.
        if ((sign > -1) && (Double.compare(value % Math.pow(10.0D, sign + 1), 0.0D) == 0))
            sign++;

        int power;
        if (Log < 0D)
            power = sigDigit - sign - 1;
        else
            power = sigDigit - sign - 1;

        // Scales so the integer part holds sigDigit digits: 12.345 with sigDigit 5 has power 3 and
        // whole 12345.
        double whole = Math.pow(10.0D, power) * value;
        String tempStr1 = String.valueOf(Math.round(whole));
        String tempStr2 = String.valueOf(new BigDecimal(whole).longValue());

        // Rounding grew one digit, e.g. 999.6 rounds to "1000" while the truncated text is "999",
        // so the exponent moves up by one.
        if (tempStr1.length() > tempStr2.length())
            sign++;

        if (!this.SciNote)
        {
            if (sign < 0)
            {
                //ZEROS BEFORE DECIMAL
                scratch.append("0.");

                // Example: 0.0123 with sigDigit 3 has exponent -2 and whole 123, giving "0." plus
                // one zero plus "123", i.e. "0.0123".
                for (int i = 0; i < (Math.abs(sign) - 1); i++)
                {
                    scratch.append("0");
                }

                scratch.append(tempStr1);
            }
            else
            {
                //Digits before decimal
                int i;

                // One slot per integer digit, filled from the rounded digits and padded with "0";
                // 123400 with sigDigit 3 rounds to "123" and prints "123000".
                String[] arr = new String[sign + 1];

                for (i = 0; i <= sign; i++)
                {
                    arr[i] = "0";
                }

                for (i = 0; i < tempStr1.length(); i++)
                {
                    if (i > sign)
                    {
                        break;
                    }

                    arr[i] = tempStr1.substring(i, i + 1);
                }

                for (String element : arr)
                {
                    scratch.append(element);
                }

                // PUT IN Decimal place
                int intDeplace = scratch.length();

                // A point and the remaining rounded digits follow only when the integer digits are
                // fewer than sigDigit, e.g. "12" then ".345".
                if (intDeplace < sigDigit)
                {
                    scratch.append('.');
                    int pos = 0;

                    for (i = intDeplace; i < sigDigit; i++)
                    {
                        scratch.append(tempStr1.substring(i, i + 1));
                        pos++;
                    }
                }
            }

            // With maxWidth 8, a 9-character result is rebuilt as first digit, point, the next
            // sigDigit-1 digits, 'E' and the exponent.
            if (scratch.length() > maxWidth)
            {
                //TOO WIDE CORRECT
                scratch = new StringBuilder(tempStr1.substring(0, 1));
                scratch.append('.');
                scratch.append(tempStr1.substring(1, sigDigit));
                scratch.append('E');
                scratch.append(sign);
            }
        }
        else
        {
            scratch = new StringBuilder(tempStr1.substring(0, 1));
            scratch.append('.');
            // With sigDigit 1 this substring is empty, giving text such as "5.E3".
            scratch.append(tempStr1.substring(1, sigDigit));
            scratch.append('E');
            scratch.append(sign);
        }

        // Zero returned earlier, so anything not positive here is negative and gets a minus sign.
        if (dTempValue > 0)
            return scratch.toString();

        return "-" + scratch;
    }

    public StringBuffer format(Object value, StringBuffer appendTo, FieldPosition fp)
    {
        if (value instanceof Number)
        {
            double number = ((Number) value).doubleValue();
            // The FieldPosition is not used; the whole text is appended.
            return appendTo.append(format(number));
        }
        else
        {
            throw new IllegalArgumentException("Cannot format given Object as a Number");
        }
    }

    public int getMaxWidth()
    {
        return this.maxWidth;
    }

    public boolean getScientificNotationStyle()
    {
        return this.SciNote;
    }

    public int getSigDigits()
    {
        return this.sigDigit;
    }

    public Object parseObject(String source, ParsePosition pos)
    {
        // Returns null without moving pos.
        return null;
    }

    public void setMaxWidth(int value)
    {
        // Widths below 3 are rejected.
        if (value < 3)
            throw new IllegalArgumentException("maxWidth");

        maxWidth = value;
    }

    public void setScientificNotationStyle(boolean sciNote)
    {
        SciNote = sciNote;
    }

    public void setSigDigits(int value)
    {
        // At least one digit is required, since the exponent form always takes the first rounded
        // digit.
        if (value < 1)
            throw new IllegalArgumentException("sigDigit");

        sigDigit = value;
    }
}
