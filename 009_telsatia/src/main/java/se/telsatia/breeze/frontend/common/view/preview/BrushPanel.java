/*
 * Demonstrates painting a selection with a circular brush in a standalone window started by main.
 * A mouse press starts a stroke, each drag merges another circle into the current stroke, and a
 * release rasterizes that stroke into the pixel BitSet before merging it into the permanent area.
 * Painting fills the union of finished strokes plus the live one and draws a brush outline while
 * no stroke is in progress. The mouse wheel resizes the brush for later circles.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.util.BitSet;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class BrushPanel extends JPanel {

    /**
     * These fixed sizes set both the preferred size and the BitSet layout, where pixel (x, y) maps
     * to bit y * width + x; for example (10, 2) maps to bit 1610.
     */
    private final int width = 800;
    private final int height = 600;

    // Stores all permanent selections (1 = selected, 0 = empty)
    private final BitSet selection = new BitSet(width * height);

    // Combined selection of all finished strokes
    private final Area permanentArea = new Area();

    // Selection from the current drag motion
    private Area currentStrokeArea = new Area();


    private Point mousePos = new Point(-100, -100); // Custom cursor slightly offscreen
    private int brushRadius = 25;
    /**
     * True only between press and release; paintComponent uses it to include the live stroke and
     * to hide the brush outline.
     */
    private boolean isDrawing = false;

    public BrushPanel() {
        setPreferredSize(new Dimension(width, height));
        setBackground(Color.WHITE);

        // Interaction Handler
        MouseAdapter mouseHandler = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                isDrawing = true;
                // A fresh area per press keeps this stroke separate until release merges it into
                // permanentArea.
                currentStrokeArea = new Area();
                updateStroke(e.getPoint());
            }


            @Override
            public void mouseDragged(MouseEvent e) {
                mousePos = e.getPoint();
                updateStroke(e.getPoint());
            }


            @Override
            public void mouseReleased(MouseEvent e) {
                isDrawing = false;
                // The commit must come before the reset below, since commitStrokeToBitSet reads
                // currentStrokeArea and would otherwise rasterize an empty area.
                commitStrokeToBitSet();
                permanentArea.add(currentStrokeArea);
                currentStrokeArea = new Area();
                repaint();
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                mousePos = e.getPoint();
                repaint(); // Redraw cursor outline
            }

        };
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);

        // Mouse Wheel Support
        addMouseWheelListener(e -> {
            // Each notch changes the radius by 2 px, and rotating up or away (negative rotation)
            // enlarges it; the lower limit is 5 with no upper limit, so for example 25 becomes 27
            // or 23, and 6 shrinks to 5.
            brushRadius = Math.max(5, brushRadius - (e.getWheelRotation() * 2));
            repaint();
        });
    }

    /**
     * Adds a circle to the current stroke shape
     */
    private void updateStroke(Point p) {
        // The circle's bounding box is centred on p with diameter 2 * brushRadius, read at call
        // time, so a wheel change mid-drag affects only later circles.
        Ellipse2D circle = new Ellipse2D.Double(p.x - brushRadius, p.y - brushRadius, brushRadius * 2, brushRadius * 2);
        currentStrokeArea.add(new Area(circle));
        repaint(); // Live merge brush update
    }

    /**
     * Converts the current shape into the BitSet mask
     */
    private void commitStrokeToBitSet() {
        Rectangle bounds = currentStrokeArea.getBounds();
        // Iterate only the bounding box of the stroke for performance
        for (int y = bounds.y; y < bounds.y + bounds.height; y++) {
            for (int x = bounds.x; x < bounds.x + bounds.width; x++) {
                if (x >= 0 && x < width && y >= 0 && y < height) {
                    if (currentStrokeArea.contains(x, y)) {
                        selection.set(y * width + x);
                    }
                }
            }
        }
    }


    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // 1. Draw combined selections (Committed + Current Drag)
        Area totalSelection = (Area) permanentArea.clone();
        // permanentArea is cloned first so adding the live stroke for display never alters the
        // committed selection.
        if (isDrawing) {
            totalSelection.add(currentStrokeArea);
        }

        // Fill style (Transparent Blue)
        g2.setColor(new Color(0, 150, 255, 100));
        g2.fill(totalSelection);

        // Outline style for selection boundary
        g2.setColor(new Color(0, 80, 200));
        g2.setStroke(new BasicStroke(2f));
        g2.draw(totalSelection);

        // 2. Draw Track Outline (Circle Cursor)
        if (!isDrawing) {
            // The grey outline follows mousePos, which only mouseMoved and mouseDragged update,
            // and it is drawn only while no stroke is in progress.
            g2.setColor(new Color(150, 150, 150, 150));
            g2.drawOval(mousePos.x - brushRadius, mousePos.y - brushRadius, brushRadius * 2, brushRadius * 2);
        }
    }

    public static void main(String[] args) {
        JFrame frame = new JFrame("Live Merge Brush");
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.add(new BrushPanel());
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
