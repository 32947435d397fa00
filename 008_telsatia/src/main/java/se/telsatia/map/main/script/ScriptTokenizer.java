package se.telsatia.map.main.script;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Splits a script into statements at ';', ignoring those inside comments.
 */
public class ScriptTokenizer {
    private final List functionList = new ArrayList();
    private Iterator iter = null;

    public ScriptTokenizer(String scriptFullString) {
        int scriptCommentLevel = 0;
        StringBuilder tmpStr = new StringBuilder();
        for (int i = 0; i < scriptFullString.length(); i++) {
            char ch = scriptFullString.charAt(i);
            // Only a character that has a following character can change the depth, so the last
            // character of the script never opens or closes a comment.
            if (i < scriptFullString.length() - 1) {
                char nextCh = scriptFullString.charAt(i + 1);
                if (ch == '/' && nextCh == '*') {
                    scriptCommentLevel++;
                } else if (ch == '*' && nextCh == '/') {
                    scriptCommentLevel--;
                }
            }
            if (scriptCommentLevel == 0 && ch == ';') {
                // An empty statement is still added, so ";;" yields an empty-string token.
                functionList.add(tmpStr.toString());
                tmpStr = new StringBuilder();
            } else {
                tmpStr.append(ch);
            }
        }
        // Text after the last ';' is kept as a final token, but only if it is not empty.
        if (tmpStr.length() > 0) {
            functionList.add(tmpStr.toString());
        }

        iter = functionList.iterator();
    }

    public int countTokens() {
        return functionList.size();
    }

    public boolean hasMoreTokens() {
        return iter.hasNext();
    }

    public String nextToken() {
        return (String) iter.next();
    }
}
