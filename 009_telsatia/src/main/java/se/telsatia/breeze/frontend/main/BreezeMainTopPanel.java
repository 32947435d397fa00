/*
 * Builds a banner made of a 150-pixel image panel and a 25-pixel theme-coloured strip below it.
 * The image panel shows the version panel top-left and that panel's logo label top-right over a
 * licence-dependent background. The images are loaded once in the constructor. The inner
 * ImagePanel reads them when painting, and only while the project main feature is on.
 */
package se.telsatia.breeze.frontend.main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.JPanel;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.map.register.RegInfo;

public class BreezeMainTopPanel extends JPanel
{
    /**
     * Chosen by the first match: geo feature, then application feature, otherwise the recorder
     * background.
     */
    private final Image backgroundImage;
    private final Image gradientBackgroundImage;


    public BreezeMainTopPanel(MainComponents.VersionPanel versionPanel)
    {
        if (RegInfo.isGeoFeature())
        {
            backgroundImage = ImageHelper.getResourceIcon("logo/geobg1", false).getImage();
        }
        else if (RegInfo.isApplicationFeature())
        {
            backgroundImage = ImageHelper.getResourceIcon("logo/bg1", false).getImage();
        }
        else
        {
            backgroundImage = ImageHelper.getResourceIcon("logo/recorderbg1", false).getImage();
        }

        gradientBackgroundImage = ImageHelper.getResourceIcon("logo/topgradient", false).getImage();


        setLayout(new BorderLayout());
        setOpaque(false);


        ImagePanel imagePanel = new ImagePanel();
        {
            imagePanel.setMinimumSize(new Dimension(0, 150));
            // The fixed 150-pixel height matches the height the background and gradient are drawn
            // into.
            imagePanel.setPreferredSize(new Dimension(0, 150));

            imagePanel.setLayout(new GridBagLayout());

            // Version Panel (top-left)
            GridBagConstraints versionConstraints = new GridBagConstraints();
            versionConstraints.gridx = 0;
            versionConstraints.weightx = 1;
            versionConstraints.anchor = GridBagConstraints.NORTHWEST;
            versionConstraints.insets = new Insets(20, 20, 0, 0);
            imagePanel.add(versionPanel, versionConstraints);

            // Logo Label (top-right)
            GridBagConstraints logoConstraints = new GridBagConstraints();
            // Column 1 stays empty. The version panel's weightx of 1 absorbs the spare width,
            // pushing the logo to the right edge.
            logoConstraints.gridx = 2;
            logoConstraints.weighty = 1.0;
            logoConstraints.anchor = GridBagConstraints.NORTH;
            logoConstraints.insets = new Insets(20, 0, 20, 20);
            imagePanel.add(versionPanel.getTelsatiaLogoLabel(), logoConstraints);

        }
        add(imagePanel, BorderLayout.CENTER);

        JPanel bottomPanel = new JPanel();
        {
            bottomPanel.setMinimumSize(new Dimension(50, 25));
            bottomPanel.setPreferredSize(new Dimension(50, 25));
            bottomPanel.setBackground(BreezeTheme.getInstance().getTelsatiaMainColor());
        }
        add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
     * Non-static, so it paints the outer panel's images.
     */
    private class ImagePanel extends JPanel
    {

        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            if (BreezeFrame.isProjectMainFeature())
            {
                int panelWidth = getWidth();

                int bgWidth = backgroundImage.getWidth(this);
                int bgHeight = backgroundImage.getHeight(this);

                // Stretch at most the panel's width of the image across the full width of the panel
                int drawWidth = Math.min(panelWidth, bgWidth);

                // Copies a source strip of the image at most panelWidth wide and stretches it
                // across the panel, squeezing the full image height into 150 pixels. For an
                // 800-pixel panel and a 1200-pixel image, the leftmost 800 pixels are drawn
                // unscaled in width. For a 1600-pixel panel, the whole image is stretched to 1600.
                g.drawImage(backgroundImage,
                        0, 0, panelWidth, 150,
                        0, 0, drawWidth, bgHeight,
                        this);

                // Drawn last, so the gradient overlays the background across the full panel area.
                g.drawImage(gradientBackgroundImage, 0, 0, getWidth(), 150, this);
            }
        }
    }
}
