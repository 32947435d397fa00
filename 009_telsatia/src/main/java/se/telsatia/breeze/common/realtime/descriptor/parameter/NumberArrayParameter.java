/*
 * Text parameter whose value is a list of numbers separated by ";", one per Reference.
 * NumberArrayInputPanel splits the value into one labelled input field per reference, and
 * getResult joins the edited fields back together in reference order. main shows the panel in a
 * frame with three references and the default "10".
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import se.telsatia.breeze.common.realtime.unmixing.Reference;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;

public class NumberArrayParameter extends TextParameter {

    public NumberArrayParameter(
            String name, String aliasName, String def, String usage) {
        super(name, aliasName, def, usage);

    }

    public static class NumberArrayInputPanel
            extends AbstractBreezeCustomPanel {

        /**
         * One field per reference, in the same order as the reference list; getResult depends on
         * this order.
         */
        private final List<BreezeInputField> fields;

        public NumberArrayInputPanel(final NumberArrayParameter parameter, List<Reference> parent) {
            this.fields = new ArrayList<>();
            setLayout(new GridBagLayout());
            setOpaque(false);
            setBackground(BreezeTheme.getInstance().getPanelBackground());
            // Column headers in grid columns 0 and 1, above the scrolling list of rows.
            add(new BreezeLabel("Name"), GridBagHelper.create(0, new Insets(0, 0, 0, 0)));
            add(new BreezeLabel("Threshold"), GridBagHelper.create(1, new Insets(0, 0, 0, 0)));

            JPanel scrollContainer = new JPanel(new GridBagLayout());
            BreezeScrollPane scrollPanel = new BreezeScrollPane(scrollContainer);
            add(scrollPanel, GridBagHelper.createLast(getComponentCount(), new Insets(0, 0, 0, 0)));

            // The value is a list of thresholds separated by ";", one per reference. A single
            // value is used for every row; otherwise a reference without a matching part gets
            // an empty field.
            String[] parts = parameter.getValueStr().split(";");
            // For example, "10" with references A, B and C gives 10 in every row. "1;2" gives 1, 2
            // and an empty field. An empty value splits into one empty part, so every row is
            // empty.
            for (int i = 0; i < parent.size(); i++) {
                String value = parts.length == 1 ? parts[0] : (i < parts.length ? parts[i] : "");
                BreezeInputField field = new BreezeInputField(
                        parent.get(i).getName(),
                        value, "", BreezeInputFieldHelper.Format.OneRow);
                field.setLabelWidth(100);
                // Each field goes in its own grid row i inside the scrolled container, stretched
                // horizontally.
                scrollContainer.add(field, GridBagHelper.createWithWeigthX1(i, new Insets(0, 0, 0, 0)));
                fields.add(field);
            }


            BreezeFrame.setRelativeSize(this, 0.85);
        }

        /**
         * Joins the current field texts with ";" in reference order. Fields holding 1, 2 and 3
         * give "1;2;3", which matches the format the constructor splits.
         */
        public String getResult() {
            StringBuilder newValue = new StringBuilder();
            for (BreezeInputField field : fields) {
                if (newValue.length() > 0) {
                    newValue.append(";");
                }
                newValue.append(field.getValue());
            }
            return newValue.toString();
        }


        @Override
        public boolean usePreferredSize() {
            return true;
        }
    }

    /**
     * Demo entry point: three references and value "10" give three rows that all show 10.
     */
    public static void main(String[] args) {
        JFrame f = new JFrame();
        f.setTitle("Number Array");
        f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        List<Reference> parent = new ArrayList<>();
        parent.add(new Reference("A"));
        parent.add(new Reference("B"));
        parent.add(new Reference("C"));
        NumberArrayInputPanel comp = new NumberArrayInputPanel(new NumberArrayParameter("numberArray", "", "10", ""), parent);
        f.getContentPane().add(comp, BorderLayout.CENTER);
        f.setSize(1000, 500);
        f.setLocationRelativeTo(null); // Center window.
        f.setVisible(true);
    }

}
