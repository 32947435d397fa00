/*
 * Builds an HTML page in a single buffer. The constructor writes the head with borderless table
 * styles, callers append text, bold text, breaks and table rows in order, and toString closes the
 * body and page. Arguments are appended verbatim, so any markup in them stays markup, and pairing
 * startTable with endTable is left to the caller.
 */
package se.telsatia.map.common;

public class HtmlBuilder {
    private final StringBuilder sb = new StringBuilder();
    
    public HtmlBuilder() {
        sb.append("<html><head><style>");
        sb.append("table { border-width: 0px; border-style: none; border-spacing: 0px; }");
        sb.append("td { border-width: 0px; border-style: none; padding: 1px; }");
        sb.append("</style></head><body>");
    }
    
    public void add(String s) {
        sb.append(s);
    }
    
    public void addBold(String s) {
        sb.append("<b>").append(s).append("</b>");
    }
    
    public void addBreak() {
        sb.append("<br>");
    }
    
    public void startTable() {
        sb.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
    }
    
    /**
     * Spans all three columns used by the data rows.
     */
    public void addHeaderRow(String str) {
        sb.append("<tr><td colspan=\"3\"><font size=\"3\"><b>");
        sb.append(str);
        sb.append("</b></font></td></tr>");
    }
    
    public void addDataRowIndent(String str, String value) {
        sb.append("<tr>");
        sb.append("<td width=\"10px\"></td>");
        sb.append("<td><font size=\"3\">").append(str).append(" </font></td>");
        sb.append("<td><font size=\"3\">").append(value).append("</font></td>");
        sb.append("</tr>");
    }
    
    /**
     * Same three cells as addDataRowIndent but with a zero-width first cell, so the label sits
     * flush left instead of 10px in.
     */
    public void addDataRow(String str, String value) {
        sb.append("<tr>");
        sb.append("<td width=\"0px\"></td>");
        sb.append("<td><font size=\"3\">").append(str).append(" </font></td>");
        sb.append("<td><font size=\"3\">").append(value).append("</font></td>");
        sb.append("</tr>");
    }
    
    public void endTable() {
        sb.append("</table>");
    }
    
    /**
     * Adds the closing tags only to the returned string, so it can be called again and more
     * content can still be appended.
     */
    @Override
    public String toString() {
        return sb.toString() + "</body></html>";
    }
}
