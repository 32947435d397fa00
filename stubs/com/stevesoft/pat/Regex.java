/*
 * Stands in for the regular expression class com.stevesoft.pat.Regex (not served by any
 * registry): the calls the table search (TableSelectionPage) uses, handed on to java.util.regex.
 */
package com.stevesoft.pat;

import java.util.regex.Pattern;

public class Regex {
    private String expression = "";
    private boolean ignoreCase = false;
    private Pattern pattern = Pattern.compile("");

    /**
     * @throws java.util.regex.PatternSyntaxException when the expression is not valid
     */
    public void compile(String expression) {
        this.expression = expression;
        pattern = Pattern.compile(expression, flags());
    }

    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
        pattern = Pattern.compile(expression, flags());
    }

    /**
     * @return true when the expression matches somewhere in the text
     */
    public boolean search(String text) {
        return text != null && pattern.matcher(text).find();
    }

    private int flags() {
        return ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
    }
}
