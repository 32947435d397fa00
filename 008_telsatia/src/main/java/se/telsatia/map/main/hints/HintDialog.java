/*
 * Builds a wizard of hint pages. The boolean constructor makes two fixed pages from HTML text and
 * bundled images; the other makes one page from given text and an optional image. Both then call
 * jbInit, which registers the pages in order. executeWizard opens the dialog, and showNextTime
 * reads the user's choice back from it, so it means something only afterwards. Errors while
 * building are logged, not thrown; jbInit runs last, so a failure before it leaves no pages
 * registered.
 */
package se.telsatia.map.main.hints;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.resource.ImageResource;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.common.wizard.WizardDialog;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.main.script.EvinceScriptCommands;

/*
 * This class shows a window with some information on how to use Evince
 *
 */
public class HintDialog extends AbstractWizard {
    private final List<HintPage> pageList = new ArrayList<HintPage>();
    /**
     * Starting state of the show-next-time option given to the dialog; it stays false with the
     * text constructor.
     */
    private boolean shownexttime;

    public HintDialog(boolean shownexttime) {
        this.shownexttime = shownexttime;

        try {
            //-- First Page
            StringBuilder sb = new StringBuilder();

            sb.append("<HTML><BODY>");
            sb.append("Evince is divided into two states, Layout and Analysis.<BR>");
            sb.append("In the Layout state you can place modules into the Graph panel<BR>");
            sb.append("In the Analysis model you can use the modules in the Graph panel by<BR>");
            sb.append("clicking on them with the mouse<BR><BR>");
            sb.append("Switch between the two states by clicking on the input module symbol<BR>");
            sb.append("in the toolbar or by choosing Lock Layout in the Graph menu");
            sb.append("</BODY></HTML>");


            java.net.URL url = HintDialog.class.getResource("images/hint1.gif");
            ImageIcon icon = new ImageIcon(url);

            pageList.add(new HintPage(icon.getImage(),sb.toString()));

            //-- Second Page
            sb = new StringBuilder();
            sb.append("<HTML><BODY>");
            sb.append("There are two ways to place modules into the Graph panel<BR>");
            sb.append("The easiest way is to drag and drop the module from the<BR>");
            sb.append("module tree at the left<BR><BR>");
            sb.append("But a more experienced user could click the right mouse<BR>");
            sb.append("button and choose the module in the popup menu");
            sb.append("</BODY></HTML>");

            url = HintDialog.class.getResource("images/hint2.gif");
            icon = new ImageIcon(url);
            pageList.add(new HintPage(icon.getImage(),sb.toString()));

            jbInit();
        } catch (Exception ex) {
            ErrorHandler.logAndReportException(ex);
        }
    }

    /**
     * A null imageRes gives a page without an image panel.
     */
    public HintDialog(String text, ImageResource imageRes) {
        try {

            pageList.add(new HintPage(imageRes != null ? imageRes.getImage() : null,text));
            jbInit();
        } catch (Exception ex) {
            ErrorHandler.logAndReportException(ex);
        }
    }

    @Override
    public boolean canFinish() {
        return true;
    }

    @Override
    public int executeWizard() {
        // Sets a 700 by 450 preferred size, passes the stored option, and returns the result of
        // the dialog's own executeWizard unchanged.
        setPreferredSize(new Dimension(700, 450));
        wizardWindow = new WizardDialog("Telsatia Evince - Hints", this, true, false, false);
        wizardWindow.setShowNextTime(shownexttime);
        return wizardWindow.executeWizard();
    }

    @Override
    public boolean finished() {
        return true;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public ImageIcon getIcon() {
        return null;
    }

    /**
     * Returns false until executeWizard has created the dialog.
     */
    public boolean showNextTime() {
        if(wizardWindow == null) {
            return false;
        }

        return wizardWindow.showNextTime();
    }

    @Override
    protected void pageChangedLocal(WizardPageClass wpc, int i) {
    }

    /**
     * Page names count from 1, so the first page is "Page1".
     */
    private void jbInit() throws Exception {
        int i = 1;
        for(Component panel : pageList) {
            addPage(panel,"Page" + i);
            i++;
        }

    }

    /**
     * Manual demo: one page with sample text and the "logo" constant as its image.
     */
    public static void main(String[] args) throws Exception {
        HintDialog hd = new HintDialog("<b>Testar</b><br>Text text Text text Text text Text text Text text Text text Text text Text text Text text Text text Text text Text text Text text Text text Text text Text text Text text ",(ImageResource)EvinceScriptCommands.getConstant("logo"));
        hd.executeWizard();
    }
}
