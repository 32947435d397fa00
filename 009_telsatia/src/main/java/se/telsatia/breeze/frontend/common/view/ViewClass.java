/*
 * Holds one entry for a tab, list or page: a name, two subtitles, an icon, an enabled flag, two
 * free values and an optional AbstractViewPanel. Validation and descriptions are passed on to the
 * panel when there is one, and a default is used when there is not. TabViewContainer uses the
 * value field of a group entry to hold that group's list of tabs.
 */
package se.telsatia.breeze.frontend.common.view;

import javax.swing.ImageIcon;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.frontend.common.entry.TabPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.DescriptionPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;

public class ViewClass implements TabPanel.Tab {

    @Setter
    private String name;
    @Getter
    @Setter
    private String subtitle;
    @Getter
    @Setter
    private String subtitle2;

    /**
     * For TabViewContainer groups this holds the List<ViewClass> of tabs; for tabs it holds the
     * caller's value.
     */
    @Getter
    @Setter
    private Object value;
    @Getter
    @Setter
    private Object value2;
    /**
     * May be null; read through getPanel, which implements TabPanel.Tab.
     */
    private AbstractViewPanel viewPanel;

    @Getter
    @Setter
    private ImageIcon icon;

    @Getter
    @Setter
    private boolean enabled = true;

    public ViewClass() {
    }

    public ViewClass(String name) {
        this.name = name;
    }

    public ViewClass(String name, AbstractViewPanel viewPanel) {
        this.name = name;
        this.viewPanel = viewPanel;
    }

    public ViewClass(String name, AbstractViewPanel viewPanel, Object value) {
        this.name = name;
        this.viewPanel = viewPanel;
        this.value = value;
    }

    public ViewClass(String name, String subtitle, AbstractViewPanel viewPanel) {
        this.name = name;
        this.subtitle = subtitle;
        this.viewPanel = viewPanel;
    }

    public ViewClass(String name, String subtitle, AbstractViewPanel viewPanel, Object value) {
        this.name = name;
        this.subtitle = subtitle;
        this.viewPanel = viewPanel;
        this.value = value;
    }

    /**
     * Without a panel there is nothing to check, so the result is Ok.
     */
    public WizardStep.LeaveResult checkValidContent(WizardStep.WizardControlCallback wizardCallback) {
        if (viewPanel != null) {
            return viewPanel.checkValidContent(wizardCallback);
        } else {
            return WizardStep.LeaveResult.Ok;
        }
    }

    /**
     * Falls back from subtitle2 to formattedValue: with subtitle2 null and value 42 the result is
     * "42", and with both null it is "".
     */
    public String formattedSubtitle2() {
        if (subtitle2 != null)
            return subtitle2;
        else
            return formattedValue();
    }

    public String formattedValue() {
        if (value != null)
            return value.toString();
        else
            return "";
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public AbstractViewPanel getPanel() {
        return viewPanel;
    }

    public String getTitle() {
        return getName();
    }

    /**
     * Has an effect only when the panel is a DescriptionPanel; otherwise the text is dropped.
     */
    public void setDescription(String description) {
        if (viewPanel instanceof DescriptionPanel) {
            ((DescriptionPanel) viewPanel).setDescription(description);
        }
    }

    public void setPanel(AbstractViewPanel viewPanel) {
        this.viewPanel = viewPanel;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Always 0 in this class.
     */
    public int getIndentation() {
        return 0;
    }

    /**
     * Sets the panel before setDescription because setDescription only reaches a DescriptionPanel
     * that is already in place.
     */
    public static class EmptyPage extends ViewClass {

        public EmptyPage(String text) {
            super();

            setPanel(new DescriptionPanel("Information", null));
            setName("Information");
            setDescription(text);
        }

    }

}
