package se.telsatia.map.common;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class NumericDocument extends PlainDocument {

    protected double minValue = -Double.MAX_VALUE;
    protected double maxValue = Double.MAX_VALUE;

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException
    {
      StringBuilder sb = new StringBuilder(str.length());
      for (int i = 0; i < str.length(); i++)
      {
        if (isDigit(str.charAt(i)))
        {
          sb.append(str.charAt(i));
        }
        else
        {
          Toolkit.getDefaultToolkit().beep();
        }
      }
      // The filtered text is inserted first, so the range check below sees the whole document
      // including the new characters.
      super.insertString(offset, sb.toString(), attr);
      int inserted = sb.length();

      // Drops the last inserted character per pass until the value fits the range or can still
      // grow into it as more digits are typed. A partial number such as "-" or "." does not
      // parse and is kept as typed.
      while(true) {
          String all = getText(0, getLength());

          if(all.length() == 0)
              return;

          double d = 0;
          try {
              d = Double.parseDouble(all);
          }
          catch(NumberFormatException ex) {
              return;
          }
          if(((d < minValue && d < 0) || (d > maxValue && d > 0)) && inserted > 0) {
              Toolkit.getDefaultToolkit().beep();
              inserted--;
              remove(offset + inserted, 1);
          }
          else {
              return;
          }
      }

    }

    /**
     * Set the validity range the number of the document will be
     * kept in.
     */
    public void setValidityRange(double minValue, double maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    boolean isDigit(char c)
    {
        // Sign and point are allowed anywhere, so "1-2" or "1..2" can be typed; those strings do
        // not parse and so skip the range check.
        return Character.isDigit(c) || c=='-' || c=='+' || c=='.';
    }
}
