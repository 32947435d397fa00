/*
 * Supplies the Swing colour palette for a light ("classic") or dark theme through one shared,
 * lazily created instance. On first use, getInstance reads the theme name from BreezeProperties.
 * It picks BreezeThemeDark for "dark" and BreezeThemeClassic for any other name or when anything
 * throws. changeTheme stores a new name and clears the cached instance, so the next getInstance
 * call builds the matching theme. Callers ask that instance for named colours. Abstract getters
 * are filled in by both nested themes, while the concrete getters on the base class give shared
 * defaults that a theme may override.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;

import se.telsatia.breeze.frontend.common.util.BreezeProperties;

public abstract class BreezeTheme {

    /**
     * Fully transparent black: with alpha 0, anything painted in this colour leaves what lies
     * beneath it visible.
     */
    public static final Color TRANSPARENT = new Color(0,0,0,0);
    /**
     * Light grey rather than pure white. The dark theme returns it for progress text, the progress
     * gradient and the wizard finish button text, and its label foreground uses the same 225
     * values.
     */
    public static final Color WHITE_TEXT = new Color(225,225,225);

    /**
     * Static colours that do not change with the active theme; callers read them directly instead
     * of going through getInstance.
     */
    public static final Color PROJECT_COLOR = new Color(108, 163, 103);
    public static final Color MODEL_COLOR = new Color( 33, 84, 136);
    public static final Color PLAY_COLOR = new Color( 47, 71, 45);
    public static final Color SETTINGS_COLOR = new Color( 120, 75, 157);
    public static final Color CONNECT_COLOR = new Color( 31, 139, 66);
    public static final Color RECORDINGS_COLOR = new Color( 119,67,66 );
    public static final Color RECORDER_BUTTON_COLOR = new Color(194, 40, 45);
    public static final Color RECORDER_COLOR = new Color(150, 112, 187);
    /**
     * Returned by BreezeThemeDark.getPanelBackground, so it is also the first gradient colour of
     * the dark panels.
     */
    public static final Color DARK_BACKGROUND_COLOR = new Color(30,30,30);
    /**
     * Colours of the products and features shown on the start page; the feature colours are
     * those of the trial feature page.
     */
    public static final Color BREEZE_COLOR = PROJECT_COLOR;
    public static final Color HYSPEX_COLOR = new Color(0, 114, 188);
    public static final Color GEO_COLOR = new Color(196, 103, 64);
    public static final Color CORESCANNER_COLOR = new Color(196, 154, 64);
    public static final Color RUNTIME_COLOR = new Color(246, 209, 0);

    /** Current theme */
    private static BreezeTheme instance;

    /**
     * Creates the theme only when no cached instance exists, then returns that same object until
     * changeTheme clears it. The name comparison ignores case, so "Dark" or "DARK" also select the
     * dark theme; "classic" and every other name fall through to the classic theme.
     */
    public static BreezeTheme getInstance() {
        if (instance == null) {
            try {
                String theme = getTheme();
                if (theme.equalsIgnoreCase("dark")) {
                    instance = new BreezeThemeDark();
                } else {
                    instance = new BreezeThemeClassic();
                }
            } catch (Exception e) {
                // Any exception here falls back to classic, such as a null name making
                // equalsIgnoreCase throw NullPointerException, so instance is set on every path
                // and this method never returns null.
                instance = new BreezeThemeClassic();
            }
        }
        return instance;
    }

    /**
     * Returns the stored theme name, or "classic" when reading it from BreezeProperties throws any
     * exception.
     */
    public static String getTheme() {

        try {
            return BreezeProperties.getInstance().getTheme();
        } catch (Exception e) {
            return "classic";
        }
    }

    /**
     * Only BreezeThemeDark overrides this to return true; getSelectionBorder branches on the
     * result.
     */
    public boolean isDarkMode() {
        return false;
    }

    /**
     * Saves the name before dropping the cache, so the next getInstance call reads the new name.
     * Unlike getTheme, this lets an exception from BreezeProperties propagate, and in that case
     * the cached theme stays as it was.
     */
    public static void changeTheme(String theme) {
        BreezeProperties.getInstance().setTheme(theme);
        instance = null;
    }

    /**
     * Every abstract getter must be implemented by both nested themes, since neither is abstract;
     * adding one here needs a body in BreezeThemeClassic and in BreezeThemeDark.
     */
    public abstract Color getLabelForeground();

    public abstract Color getProgressForeground();

    public abstract Color getProgressBackground();

    public abstract Color getProgressGradientBackground();

    public abstract Color getLabelForegroundDifuse();

    public abstract Color getLabelForegroundLittleMoreDifuse();

    public abstract Color getLabelForegroundMoreDifuse();

    public abstract Color getLabelForegroundMax();

    public abstract Color getIndentationLineColor();

    public abstract Color getButtonForeground();

    public abstract Color getPanelBackground();

    public abstract Color getActiveGlow();

    public abstract Color getPanelBackground150();

    public abstract Color getPanelTitleBackground();

    public abstract Color getPanelSelectedTitleBackground();

    public abstract Color getPanelGradientBackground1();

    public abstract Color getPanelGradientBackground2();

    public abstract Color getPreviewPanelBackground();

    public abstract Color getImageBackground();

    public abstract Color getImage2Background();

    public abstract Color getSettingPanelBackground();

    public abstract Color getMainPanelGradientBackground();

    public abstract Color getTreeBackground();

    public abstract Color getIconBackground();

    public abstract Color getPlotGridColor();

    public abstract Color getDialogBackground();

    public abstract Color getDialogForeground();

    public abstract Color getLinkForeground();

    public abstract Color getEntryBackground();

    public abstract Color getDescriptorColor();

    /**
     * Theme-aware shading: the classic theme maps these straight to Color.darker and
     * Color.brighter, while the dark theme swaps the two calls.
     */
    public abstract Color darker(Color color);

    public abstract Color brighter(Color color);

    public abstract Color getTableGridColor();

    public abstract Color getToggleButtonSelectedColor();

    public abstract Color getToggleButtonHoverColor();

    /**
     * Light palette: black labels on white panels with grey accents.
     */
    public static class BreezeThemeClassic extends BreezeTheme {

        @Override
        public Color getLabelForeground() {

            return Color.black;
        }

        @Override
        public Color getProgressForeground() {
            // Follows the label colour, so a change to getLabelForeground also changes the
            // progress text.
            return getLabelForeground();
        }

        @Override
        public Color getProgressBackground() {
            return Color.white;
        }

        @Override
        public Color getProgressGradientBackground() {
            return Color.WHITE;
        }

        @Override
        public Color getLabelForegroundMax() {
            return Color.black;
        }

        @Override
        public Color getIndentationLineColor() {
            return new Color(150,150,150);
        }

        @Override
        public Color getLabelForegroundDifuse() {
            return new Color(50,50,50);
        }

        @Override
        public Color getLabelForegroundLittleMoreDifuse() {
            return new Color(100,100,100);
        }

        @Override
        public Color getLabelForegroundMoreDifuse() {
            return new Color(150,150,150);
        }

        @Override
        public Color getPanelBackground() {
            return Color.white;
        }

        @Override
        public Color getActiveGlow() {
            return new Color(0, 166, 255, 128);
        }

        @Override
        public Color getPanelGradientBackground1() {
            // The panel gradient runs from the panel background (white) to the grey (205) of
            // getPanelGradientBackground2.
            return getPanelBackground();
        }

        @Override
        public Color getPanelGradientBackground2() {
            return new Color( 205, 205, 205);
        }

        @Override
        public Color getTreeBackground() {
            // Same near-black value as the dark theme returns, so trees keep a dark background in
            // the classic theme as well.
            return new Color(27,27,27);
        }

        @Override
        public Color getMainPanelGradientBackground() {
            return new Color(170,170,170);
        }

        @Override
        public Color getIconBackground() {
            return new Color(230,230,230);
        }

        @Override
        public Color getPlotGridColor() {
            return Color.lightGray;
        }

        @Override
        public Color getSettingPanelBackground() {
            return new Color(240, 240, 240);
        }

        @Override
        public Color getButtonForeground() {
            return new Color(110,110,110);
        }

        @Override
        public Color getPreviewPanelBackground() {
            return Color.gray;
        }

        @Override
        public Color getPanelBackground150() { return new Color( 150, 150, 150 ); }

        @Override
        public Color getPanelTitleBackground() {
            return new Color(210,210,210);
        }

        @Override
        public Color getImageBackground() {
            // Image backgrounds match the panel background, so a change to getPanelBackground
            // carries over here and to dialogs.
            return getPanelBackground();
        }

        @Override
        public Color getImage2Background() {
            return new Color(210,210,210);
        }

        @Override
        public Color getDialogBackground() {
            return getPanelBackground();
        }

        @Override
        public Color getDialogForeground() {
            return getLabelForeground();
        }

        @Override
        public Color getPanelSelectedTitleBackground() {
            return Color.white;
        }

        @Override
        public Color getLinkForeground() {
            return new Color(3, 74, 149);
        }

        @Override
        public Color getEntryBackground() {
            return new Color(240, 240, 240);
        }

        @Override
        public Color getDescriptorColor() {
            return new Color(102, 171, 210);
        }

        @Override
        public Color getTableGridColor() {
            return new Color(192,192,192);
        }

        @Override
        public Color getToggleButtonSelectedColor() {
            return new Color(204,204,204);
        }

        @Override
        public Color getToggleButtonHoverColor() {
            return new Color(224,224,224);
        }

        @Override
        public Color darker(Color color) {
            return color.darker();
        }

        @Override
        public Color brighter(Color color) {
            return color.brighter();
        }

        /**
         * These five getters are declared abstract further down in the base class, so each theme
         * supplies its own values.
         */
        @Override
        public Color getSelectionBackground() {
            return new Color(224, 238, 251);
        }

        @Override
        public Color getEntrySelectionBackground() {
            return new Color(205, 203, 203);
        }

        @Override
        public Color getEntrySelectionHoverBackground() {
            return new Color(234, 234, 234);
        }

        @Override
        public Color getWizardFinishButtonBackground() { return new Color( 59, 130, 198 ); }

        @Override
        public Color getWizardFinishButtonForeground() { return Color.WHITE; }

    }

    /**
     * Dark palette: light grey text on near-black (30,30,30) panels. The preview, image, dialog
     * and main panel backgrounds all return getSettingPanelBackground (45,45,45), so changing that
     * one value changes all four.
     */
    public static class BreezeThemeDark extends BreezeTheme {

        /**
         * White-ish text on a muted blue button, a darker blue than the classic theme's
         * (59,130,198).
         */
        @Override
        public Color getWizardFinishButtonForeground() { return WHITE_TEXT; }

        @Override
        public Color getWizardFinishButtonBackground() { return new Color( 60, 97, 140 ); }

        @Override
        public Color getIndentationLineColor() {
            return new Color(205,205,205);
        }

        @Override
        public Color getLabelForeground() {
            // Same values as WHITE_TEXT, but built as a separate Color object.
            return new Color(225,225,225);
        }

        @Override
        public Color getProgressForeground() {
            return WHITE_TEXT;
        }

        @Override
        public Color getProgressBackground() {
            return new Color(80,84,86);
        }

        @Override
        public Color getProgressGradientBackground() {
            return WHITE_TEXT;
        }

        @Override
        public Color getActiveGlow() {
            // A half-transparent gold glow (alpha 128), where the classic theme uses a
            // half-transparent blue.
            return new Color( 255, 215, 0, 128 );
        }

        @Override
        public Color getLabelForegroundMax() {
            return Color.white;
        }

        @Override
        public Color getLabelForegroundDifuse() {
            return new Color(205,205,205);
        }

        @Override
        public Color getLabelForegroundLittleMoreDifuse() {
            return new Color(155,155,155);
        }

        @Override
        public Color getLabelForegroundMoreDifuse() {
            return new Color(105,105,105);
        }

        @Override
        public Color getPanelBackground() {
            return DARK_BACKGROUND_COLOR;
        }

        @Override
        public Color getPanelGradientBackground1() {
            return getPanelBackground();
        }

        @Override
        public Color getPanelGradientBackground2() {
            return new Color( 80, 80, 80);
        }

        @Override
        public Color getTreeBackground() {
            return new Color(27,27,27);
        }

        @Override
        public Color getMainPanelGradientBackground() {
            return new Color(120,120,120);
        }

        @Override
        public Color getIconBackground() {
            return new Color(25,25,25);
        }

        @Override
        public Color getPlotGridColor() {
            return Color.darkGray;
        }

        @Override
        public Color getSettingPanelBackground() {
            return new Color( 45, 45, 45 );
        }

        /**
         * Dark grey button text, the same value as the setting panel background (45,45,45).
         */
        @Override
        public Color getButtonForeground() {
            return new Color(45,45,45);
        }

        @Override
        public Color getPreviewPanelBackground() {
            return getSettingPanelBackground();
        }

        @Override
        public Color getPanelBackground150() { return new Color( 105, 105, 105 ); }

        @Override
        public Color getPanelTitleBackground() {
            return new Color(70,70,70);
        }

        @Override
        public Color getImageBackground() {
            return getSettingPanelBackground();
        }

        @Override
        public Color getImage2Background() {
            return new Color(190,190,190);
        }

        @Override
        public Color getDialogBackground() {
            return getSettingPanelBackground();
        }

        @Override
        public Color getDialogForeground() {
            // Dialog text uses the diffuse label grey (205) rather than the full label colour
            // (225).
            return getLabelForegroundDifuse();
        }

        @Override
        public Color getPanelSelectedTitleBackground() {
            return Color.lightGray;
        }

        @Override
        public Color getLinkForeground() {
            return new Color(150,200, 255);
        }

        @Override
        public Color getEntryBackground() {
            return new Color(150, 150, 150);
        }

        /**
         * Overrides the base default, which would return the panel background (30,30,30), with the
         * setting panel colour (45,45,45).
         */
        @Override
        public Color getMainPanelBackground() {
            return getSettingPanelBackground();
        }

        /**
         * Replaces the base highlight (253,238,165) with a darker yellow-brown; the classic theme
         * keeps the base value.
         */
        @Override
        public Color getHighlighted() {
            return new Color(153, 138, 65);
        }

        @Override
        public Color getDescriptorColor() {
            return new Color(54, 96, 120);
        }

        @Override
        public Color getTableGridColor() {
            // The table grid follows getPanelBackground150, a 105 grey.
            return getPanelBackground150();
        }

        @Override
        public Color getToggleButtonSelectedColor() { return new Color(95, 98, 100); }

        @Override
        public Color getToggleButtonHoverColor() { return new Color(80, 83, 85); }

        @Override
        public boolean isDarkMode() {
            return true;
        }

        /**
         * Inverted on purpose to match the dark background. Color.darker multiplies each component
         * by 0.7 and Color.brighter divides by 0.7, so for (100,100,100) this darker returns
         * (142,142,142) and brighter returns (70,70,70). Color.brighter turns pure black into
         * (3,3,3), not black.
         */
        @Override
        public Color darker(Color color) {
            return color.brighter();
        }

        @Override
        public Color brighter(Color color) {
            return color.darker();
        }

        @Override
        public Color getSelectionBackground() {
            return new Color(26, 65, 105);
        }

        @Override
        public Color getEntrySelectionBackground() {
            return new Color(79, 79, 79);
        }

        @Override
        public Color getEntrySelectionHoverBackground() {
            return new Color(60, 60, 60);
        }

    }

    /**
     * Neither nested theme overrides these colours, so callouts, slider thumbs and status
     * backgrounds look the same in light and dark mode.
     */
    public Color getNoteColor() { return new Color(0, 120, 215); }

    public Color getTipColor() { return new Color(0, 128, 0); }

    public Color getImportantColor() { return new Color( 128, 0, 128 ); }

    public Color getWarningColor() { return new Color(184, 134, 11); }

    public Color getCautionColor() { return new Color(178, 34, 34); }

    public Color getSuccessColor() { return new Color(7, 160, 87); }

    public Color getSliderThumbColor() { return new Color(0, 120, 215); }

    public Color getSliderThumbFocusColor() { return new Color(105, 190, 255); }

    /**
     * Alpha 255 is fully opaque, the same as omitting it; the success background below uses alpha
     * 197 and so is partly see-through.
     */
    public Color getWarningBackgroundColor() { return new Color( 243, 222, 154, 255); }

    public Color getSuccessBackgroundColor() { return new Color( 7, 204, 111, 197 ); }

    public Color getErrorBackgroundColor() { return new Color( 229, 163, 163 ); }

    public Color getInfoBackgroundColor() { return new Color( 230, 230, 230 ); }

    /**
     * Default used by the classic theme (white panel background); BreezeThemeDark overrides it.
     */
    public Color getMainPanelBackground() {
        return getPanelBackground();
    }

    public abstract Color getSelectionBackground();

    public abstract Color getEntrySelectionBackground();

    public abstract Color getEntrySelectionHoverBackground();

    public abstract Color getWizardFinishButtonForeground();

    public abstract Color getWizardFinishButtonBackground();

    /**
     * Branches on isDarkMode instead of being overridden: yellow in the dark theme, orange
     * otherwise.
     */
    public Color getSelectionBorder() { return isDarkMode() ? Color.yellow : Color.orange; }

    public Color getProgressBarColor() { return new Color(0, 195, 222); }

    public Color getHighlighted() { return new Color(253, 238, 165); }

    public Color getTelsatiaMainColor(){return new Color(27, 47, 82);}

}
