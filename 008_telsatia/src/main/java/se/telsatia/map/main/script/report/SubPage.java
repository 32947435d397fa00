/*
 * Holds one report subpage as an HTML buffer plus two relative paths, fixed at construction and
 * read back through getters.
 */
package se.telsatia.map.main.script.report;

public class SubPage {
	
	private final String relPath;
	private final String relHtmlPath;
	private final StringBuffer html;
	
	public SubPage(String relPath, String relHtmlPath, StringBuffer html) {
		this.relPath = relPath;
		this.relHtmlPath = relHtmlPath;
		this.html = html;
	}

	/**
	 * Returns the stored buffer itself, so anything appended through it changes this page's HTML.
	 */
	public StringBuffer getHtml() {
		return html;
	}

	public String getRelHtmlPath() {
		return relHtmlPath;
	}

	public String getRelPath() {
		return relPath;
	}
}
