/*
 * Base for wizard entries that each build a script snippet through generateScript, plus a helper
 * that strips spaces, parentheses and colons from text.
 */
package se.telsatia.map.main.script.gui.template;

import se.telsatia.map.common.wizard.AbstractWizardInfo;

public abstract class AbstractScriptTemplateInfo extends AbstractWizardInfo {

	public AbstractScriptTemplateInfo() {
		super();
	}

	public abstract String generateScript();

	@Override
	protected void cleanUpChild() {}

	protected String fixText(String str) {
		char[] chars = new char[] { ' ', '(', ')', ':' };

		StringBuilder out = new StringBuilder(str);
		// Walks backward so a deletion never shifts characters not yet checked; "f(x): y" becomes
		// "fxy".
		for (int idx = out.length() - 1; idx >= 0; idx--) {
			for (char c : chars) {
				if (out.charAt(idx) == c) {
					out.deleteCharAt(idx);
					break;
				}
			}
		}
		return out.toString();
	}

}
