/*
 * Reads tokens one at a time from a line stream, fetching a new line only when the current one is
 * used up and counting the lines read. A token ends at '=' or '>' outside quotes, at a closing
 * quote or at line end; spaces and tabs are dropped, quoted text is kept whole and '%' starts a
 * comment.
 */
package se.telsatia.map.main;

import se.telsatia.map.common.RandomInputStream;

public class TokenReader {

   private final RandomInputStream inBuf;
   private String Token = "";
   private String Line = "";
   private int pos;
   private int currow;

   public TokenReader(RandomInputStream inBuf) {
      this.inBuf = inBuf;
      currow = 0;
   }

   public int getCurRow() {
      return currow;
   }

   public String getCurToken() {
      return Token;
   }

   public String getNextToken() throws ParseException {
      char ch;

      boolean found = false;
      try {
         if (pos == Line.length()) {
            pos = 0;

            Line = inBuf.readLine();
            currow++;
         }
      } catch (Throwable e) {
         throw new ParseException("Read Error");
      }
      // The end of the stream always throws, so callers must know where input stops.
      if (Line == null) {
         throw new ParseException("Unexpected end of file");

      }
      if (Line.length() > 0) {
         boolean inQuote = false;
         Token = "";
         while ((pos < Line.length()) && !found) {
            ch = Line.charAt(pos);
            // Example: key = "a b" gives "key", then "a b"; '>' stays in its token, '=' does not.
            found = !inQuote && ((ch == '>') || (ch == '='));
            pos++;
            if ((ch != '"') && (((ch != '%') && (ch != ' ') && (ch != '\t') && (ch != '=')) || inQuote)) {
               Token = Token + ch;
            }
            if ((ch == '"') && (!inQuote)) {
               inQuote = true;
            } else if ((ch == '"') && inQuote) {
               found = true;
            } else if ((ch == '%') && !inQuote) {
               // '%' starts a comment: skip the rest of the line
               pos = Line.length();
            }
         }
         // A blank rest of line or a comment yields nothing, so reading recurses; an empty quoted
         // string is returned as it is.
         if (!inQuote && Token.length() == 0) {
            Token = getNextToken();
         }
         if (Token.length() > 256) {
            throw new ParseException("Max length of Token exceeded (256)");
         }

      } else {
         Token = getNextToken();
      }

      return Token;
   }

}
