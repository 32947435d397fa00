/*
 * A panel that loads an image from a classpath resource and draws it centred, scaled down to fit
 * its nearest enclosing viewport or topmost ancestor. Each resize of the panel triggers
 * resizeImage, which recomputes the scaled copy and the preferred size and then asks for layout
 * and repaint. Painting uses only the scaled copy, so nothing is drawn until the first resize.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.JViewport;

public class BreezeResizableImagePanel extends JPanel {
    private BufferedImage originalImage;
    /**
     * Stays null until resizeImage first runs.
     */
    private Image scaledImage;
    private final String resourcePath;

    public BreezeResizableImagePanel(String path) {
        resourcePath = path;
        // The resource is resolved relative to this class; an IOException is printed and the panel
        // is left without an image.
        try (InputStream s = this.getClass().getResourceAsStream(path)) {
            originalImage = ImageIO.read(s);
            setOpaque(false);
            // The preferred size starts at the image's natural size until the first rescale.
            setPreferredSize(new Dimension(originalImage.getWidth(), originalImage.getHeight()));
            // 添加组件大小变化监听器
            this.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    resizeImage();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 根据面板大小调整图像尺寸
    public void resizeImage() {
        // 调整伸缩比率
        Component component = findViewportOrParent(this);
        Dimension panelSize;
        // For a viewport the visible extent is used rather than the full view size, so the image
        // fits what can actually be seen.
        if (component instanceof JViewport jViewport) {
            panelSize = jViewport.getExtentSize();
        } else {
            panelSize = component.getSize();
        }
        double scaleFactor = 0.8; // 缩放比例

        double maxWidth = panelSize.width * scaleFactor;
        double maxHeight = panelSize.height * 0.7;

        int originalWidth = originalImage.getWidth();
        int originalHeight = originalImage.getHeight();

        // 缩放因子
        double scale = Math.min(1.0, Math.min(maxWidth / (double) originalWidth, maxHeight / (double) originalHeight));

        // 计算缩放后的尺寸
        int newWidth = (int) Math.max(10, originalWidth * scale);
        int newHeight = (int) Math.max(10, originalHeight * scale);

        // 更新缩放后的图像
        scaledImage = originalImage.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);

        // 设置新的大小
        setPreferredSize(new Dimension(newWidth, newHeight));

        // 重新布局
        revalidate();

        // 重新绘制图像
        repaint();
    }

    // 查找视口，如果没有，则返回最顶层的容器
    private Component findViewportOrParent(Component component) {
        // Checked first so that a viewport argument is returned as it is.
        if (component instanceof JViewport) return component;
        Container parent = component.getParent();
        // Walks up the parents to a JViewport. If there is none, the topmost ancestor is returned and
        // its size is used.
        return parent != null ? findViewportOrParent(parent) : (parent != null ? parent : component);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (scaledImage != null) {
            // 计算图像显示的位置，使其居中
            int x = (getWidth() - scaledImage.getWidth(null)) / 2;
            int y = (getHeight() - scaledImage.getHeight(null)) / 2;
            g.drawImage(scaledImage, x, y, this);
        }
    }

    @Override
    public String toString() {
        // Gives the resource path, so lists and logs show which image this is.
        return resourcePath;
    }
}
