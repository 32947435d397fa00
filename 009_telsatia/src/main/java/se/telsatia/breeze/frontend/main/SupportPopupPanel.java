/*
 * Builds a warning about the support and updates plan from a day count and shows it as an HTML
 * pane in a fixed-size panel. The constructor picks one of three openings, then appends the same
 * contact and recommendation text. getResult always returns true, so the dialog's outcome carries
 * no choice.
 */
package se.telsatia.breeze.frontend.main;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeEditorPane;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.map.common.update.UpdateHelper;

/**
 * The purpose of this panel is to display a warning if the support & updates plan is about to expire
 * or has expired.
 */
public class SupportPopupPanel extends AbstractBreezeCustomPanel {

    public SupportPopupPanel(int expiresDays) {

        // Panel
        setOpaque(false);
        setLayout(new GridBagLayout());

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<br/>");


        // Negative means expired, and zero falls through to the last branch as expiring today. For
        // example 1 gives "in 1 day." and 5 gives "in 5 days.", with the number in bold.
        if (expiresDays < 0) {
            stringBuilder.append("Your technical support and update plan has expired.");
        } else if (expiresDays >= 1) {
            stringBuilder.append("Your Technical support and update plan will expire in ");
            stringBuilder.append("<b>").append(expiresDays).append("</b>");
            if (expiresDays == 1) {
                stringBuilder.append(" day.");
            } else {
                stringBuilder.append(" days.");
            }
        } else {
            // Expires today
            stringBuilder.append("Your Technical support and update plan will expire today!");
        }
        stringBuilder.append("<br/><br/>");
        stringBuilder.append("To continue being eligible for technical support and receive latest updates of Breeze please contact ");
        // The mailto link carries a pre-filled subject, percent-encoded because it sits inside an
        // href attribute.
        stringBuilder.append("<a href='mailto:sales@examplesoft.example?subject=%5BBreeze%5D%20Support%20and%20updates%20plan'" + ">");
        stringBuilder.append("sales@examplesoft.example</a>.");
        stringBuilder.append("<br/><br/>");
        stringBuilder.append("We strongly recommend you to extend your technical support and update plan.");

        add(new BreezeEditorPane(stringBuilder.toString()),
                GridBagHelper.createLast(0, new Insets(0,0,0,0)));

        // The fixed preferred size of 680 by 400 is what the panel requests however long the text
        // is.
        setPreferredSize(new Dimension(680, 400));
    }

    @Override
    public Object getResult() {
        return true;
    }

    /**
     * Opens a bare frame and shows the panel in a warning dialog with zero days, so the
     * expires-today branch is displayed.
     */
    static void main() {
        SwingUtilities.invokeLater(() -> {
            BreezeFrame breezeFrame = new BreezeFrame(UpdateHelper.Product.Breeze);
            breezeFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            breezeFrame.setSize(900, 700);
            breezeFrame.setLocationRelativeTo(null);
            breezeFrame.setVisible(true);

            BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.WARNING_OPTION.createConfig()
                    .setColor(BreezeType.Project.getColor())
                    .setHeight(300)
                    .setTitle("Technical support and updates - expired!")
                    .setText("")
                    .setCustomPanel(new SupportPopupPanel(0))
                    .setActionListener(event -> System.out.println("OK pressed, result: " + event.result())));
        });
    }
}
