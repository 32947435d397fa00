/*
 * Shows a live, zoomable view of one raw camera frame, laid out as pixels across and bands down,
 * inside the maintenance settings, next to buttons for camera, shutter, preprocessing and
 * bad-pixel correction. A CameraStreamGrabber feeds frames to the inner SensorRealTimePanel, which
 * turns each frame into grey BGR bytes (red for saturated values) written straight into the buffer
 * behind a BufferedImage. It then draws the zoomed part of that image with axes. afterConnection
 * caches the dark and inverted reflectance matrices that this per-frame conversion reads. Entering
 * the panel hands the grabber to MaintenancePanel; leaving it stops the stream, clears the view
 * and reopens a closed shutter.
 */
package se.telsatia.breeze.frontend.main.settings.sensor;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.backend.grabber.CameraStreamAddOn;
import se.telsatia.breeze.backend.grabber.CameraStreamGrabber;
import se.telsatia.breeze.common.frame.DrReMatrix;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeDescriptionButton;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.CameraPanelInfoText;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.frontend.main.settings.integration.IntegrationPanel;
import se.telsatia.breeze.frontend.main.settings.sidepanel.HardwareSidePanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.camera.StateCamera;
import se.telsatia.map.common.HtmlBuilder;
import se.telsatia.map.plot.PlotPopupMenu;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.spectral.PlotAxisPainter;
import se.telsatia.map.plot.spectral.ZoomAxis;

/**
 * Outer panel that wires the controls to the selected camera and to the grabber, and reacts to
 * connection callbacks from MaintenancePanel.
 */
public class SensorPanel extends AbstractViewPanel
        implements MaintenancePanel.ConnectCallback
{
    /**
     * Grabber owned by this panel; the same instance is passed to MaintenancePanel on enter, leave
     * and camera toggle.
     */
    private final CameraStreamGrabber grabber = new CameraStreamGrabber();

    private final SensorRealTimePanel sensorRealTimePanel = new SensorRealTimePanel();

    private final BreezeDescriptionButton captureButton = new BreezeDescriptionButton();

    private final BreezeDescriptionButton shutterButton = new BreezeDescriptionButton();

    private final BreezeCheckBox applyBadPixels = new BreezeCheckBox(
            "Correct bad pixels", true);

    /**
     * Its selected index picks the per-frame processing in apply: 0 uses raw values, 1 or more
     * subtracts dark, and 2 also multiplies by the inverted reflectance row.
     */
    private final IntegrationPanel.PreProcessingComboBoxInputField preProcessingComboBoxInputField = new IntegrationPanel.PreProcessingComboBoxInputField();

    private final HardwareSidePanel hardwareSidePanel;

    /**
     * Rows are indexed by band and entries by pixel, as read in apply; set in afterConnection from
     * the camera's DrReMatrix.
     */
    private float[][] darkMatrix;

    /**
     * Same band-by-pixel layout as darkMatrix; apply multiplies values by it only when
     * preprocessing index 2 is selected.
     */
    private float[][] reMatrixInversed;

    public SensorPanel(MaintenancePanel mainpanel)
    {
        super(mainpanel);
        // The side panel is shared with the main panel, so setting its type here changes what the
        // shared panel shows.
        hardwareSidePanel = mainpanel.getHardwareSidePanel();
        hardwareSidePanel.setType(HardwareSidePanel.HardwareType.Focus);

        // Column of controls placed to the right of the live view; made transparent so the white
        // panel background shows through.
        JPanel pButtons = new JPanel(new GridBagLayout());
        pButtons.setOpaque(false);
        setBackground(new Color(255, 255, 255));
        setLayout(new GridBagLayout());

        captureButton.setDescription("Camera");
        captureButton.setName("sensorCamera");
        // Starting and stopping the stream is left to MaintenancePanel, which gets the button, the
        // grabber and this panel as callback.
        captureButton.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent me)
            {
                ((MaintenancePanel)SensorPanel.this.mainpanel).toggleCamera(
                        captureButton, grabber, SensorPanel.this);
            }
        });

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 0, 0);
        pButtons.add(captureButton, c);

        shutterButton.setDescription("Shutter");
        shutterButton.setName("sensorShutter");
        shutterButton.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent me)
            {
                // Camera may be null when none is selected; then only the button state is
                // refreshed, which disables it.
                Camera camera = ((MaintenancePanel)SensorPanel.this.mainpanel)
                        .getSelectedCamera();
                if (camera != null && camera.hasShutter())
                {
                    // updateShutterButton sets toggled to the inverse of isShutterOpened, so a
                    // toggled button stands for a closed shutter and this branch opens it.
                    if (shutterButton.isToggled())
                    {
                        camera.openShutter();
                    }
                    else
                    {
                        camera.closeShutter();
                    }
                }
                // Re-syncs the button with the camera's real shutter state after the command,
                // whether or not it was sent.
                updateShutterButton(camera);
            }
        });

        c = new GridBagConstraints();
        c.gridy = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 0, 0);
        pButtons.add(shutterButton, c);

        c = new GridBagConstraints();
        c.gridy = 2;
        // weighty 1 lets this row take all spare height, and the SOUTHWEST anchor keeps the combo
        // box at its bottom, so it and the checkbox below sit low in the column.
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.insets = new Insets(0, 0, 20, 0);
        pButtons.add(preProcessingComboBoxInputField, c);

        applyBadPixels.setFontSize(12);
        c = new GridBagConstraints();
        c.gridy = 3;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.SOUTHWEST;
        c.insets = new Insets(0, 0, 20, 0);
        pButtons.add(applyBadPixels, c);

        // Set the different components on the first panel
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(20, 20, 0, 0);
        add(pButtons, c);

        // The live view gets all spare width and height in column 0, to the left of the button
        // column.
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(0, 0, 0, 0);
        add(sensorRealTimePanel, c);

        // The live view is registered as an add-on of the grabber; init, apply and stop in
        // SensorRealTimePanel are the CameraStreamAddOn methods it implements.
        grabber.addOn(sensorRealTimePanel);

        captureButton.setToggled(false);
        captureButton.setBackground(mainpanel.getPageColor());
    }

    @Override
    public boolean showRightSettingsPanel()
    {
        return BreezeProperties.getInstance().isShowHardwareSettings();
    }

    @Override
    public String getType()
    {
        return "Sensor";
    }

    @Override
    public void setBgColor(Color color)
    {
        super.setBgColor(color);
    }

    /**
     * Stream start and panel setup are left to MaintenancePanel, which is given the capture
     * button, the grabber and this panel.
     */
    @Override
    public void showEntry(Object prevStep, Object userObject)
    {
        ((MaintenancePanel)mainpanel).enterPanel(captureButton, grabber, this);
    }

    @Override
    public void updateFromCamera(Camera camera, boolean mayChange)
    {
        hardwareSidePanel.setCameras();
        hardwareSidePanel.setSampleMover(null);
        updateShutterButton(camera);

        // camera must be non-null here, since getBadPixels below is called on it without a check.
        preProcessingComboBoxInputField.init(camera);
        BadPixels bp = camera.getBadPixels();
        // The checkbox is shown only when the camera has bad-pixel data marked to be applied;
        // otherwise correction is hidden from the user.
        applyBadPixels.setVisible(bp != null && bp.isApply());
    }

    @Override
    public void afterConnection(Camera camera)
    {
        // Remote settings are cleared only for a state camera that uses references, changes state
        // on its own and is also a RemoteCamera.
        StateCamera stateCamera = (camera instanceof StateCamera) ? (StateCamera)camera
                : null;
        if (stateCamera != null
                && camera.useReferencesWhenRecordingWithThisCamera())
        {
            if (stateCamera.autoChangeState()
                    && camera instanceof RemoteCamera)
            {
                ((RemoteCamera)camera).getRemoteSettings().clear();
            }
        }

        updateShutterButton(camera);

        // Cached once per connection so apply does not fetch the matrices on every frame.
        DrReMatrix drReMatrix = camera.getDrReMatrix();
        darkMatrix = drReMatrix.getDarkMatrix();
        reMatrixInversed = drReMatrix.getReMatrixInversed();
    }

    /**
     * Enables the shutter button only for a connected camera with a shutter that uses references;
     * in every other case, including a null camera, it is shown untoggled and disabled.
     */
    private void updateShutterButton(Camera camera)
    {
        if (camera != null && camera.isConnected() && camera.hasShutter()
                && camera.useReferencesWhenRecordingWithThisCamera())
        {
            shutterButton.setToggled(!camera.isShutterOpened());
            shutterButton.setEnabled(true);
        }
        else
        {
            shutterButton.setToggled(false);
            shutterButton.setEnabled(false);
        }
    }

    @Override
    public String toString()
    {
        return "";
    }

    /**
     * Always returns Ok, so leaving this panel is never blocked.
     */
    @Override
    public WizardStep.LeaveResult leaveEntry(WizardStep.LeaveControlCallback controlCallback)
    {
        MaintenancePanel mtp = (MaintenancePanel)mainpanel;
        mtp.leavePanel(grabber);

        // Clearing the image makes paintComponent show the info text again until the next init.
        sensorRealTimePanel.reset();

        Camera camera = mtp.getSelectedCamera();
        // A shutter closed here is reopened on leave, so other panels do not start with it shut.
        if (camera != null && camera.isConnected() && !camera.isShutterOpened())
        {
            camera.openShutter();
        }

        return WizardStep.LeaveResult.Ok;
    }

    /**
     * Draws the latest frame as an image of width pixels and height bands, with pixel and band
     * axes, middle-button panning, wheel zoom, a right-click menu and per-pixel tooltips.
     */
    private class SensorRealTimePanel extends JPanel
            implements
                CameraStreamAddOn,
                ZoomAxis.IZoomPanel
    {
        /**
         * The margins leave room for the axes around the image; getImageRect subtracts them from
         * the panel size.
         */
        private static final int MARGIN_LEFT = 55;

        private static final int MARGIN_RIGHT = 10;

        private static final int MARGIN_TOP = 10;

        private static final int MARGIN_BOTTOM = 35;

        private final CameraPanelInfoText infoText = CameraPanelInfoText.PressCameraStart;

        private BufferedImage image;

        /**
         * Backing array of image, so writing bytes here changes the image directly; three bytes
         * per pixel in blue, green, red order.
         */
        private byte[] data;

        /**
         * Time in milliseconds of the last drawn frame, used by apply to drop frames that arrive
         * within 100 ms.
         */
        private long lastupdate = 0;

        private float maxSignalValue;

        /**
         * Scale from signal to a 0-255 grey level; getToolTipText divides by it to turn a grey
         * byte back into a signal value.
         */
        private float factor;

        private BadPixels badPixels;

        private int pixels;

        private int bands;

        /**
         * Both axes belong to one handler, so pan and zoom below always change x and y together.
         */
        private final ZoomAxis.ZoomHandler zoomHandler;

        private final ZoomAxis xZ, yZ;

        public SensorRealTimePanel()
        {
            zoomHandler = new ZoomAxis.ZoomHandler(this);
            xZ = zoomHandler.getXZoom();
            yZ = zoomHandler.getYZoom();
            setLayout(null);
            setToolTipText("");
            setBackground(BreezeTheme.getInstance().getPanelBackground());

            add(zoomHandler.getZoomOverviewPanel());
            // lastPoint is set only on a middle-button press; mouseDragged ignores drags that
            // began with any other button.
            MouseAdapter mouseAdapter = new MouseAdapter()
            {
                private Point lastPoint;

                @Override
                public void mousePressed(MouseEvent me)
                {
                    if (SwingUtilities.isMiddleMouseButton(me))
                    {
                        lastPoint = me.getPoint();
                    }
                }

                @Override
                public void mouseReleased(MouseEvent me)
                {
                    // Right-click or popup trigger opens a context menu with copy to clipboard and
                    // reset zoom.
                    if (me.isPopupTrigger() || SwingUtilities.isRightMouseButton(me))
                    {
                        BreezeFrame frame = getFrame();
                        BreezeContextMenu pm = new BreezeContextMenu(frame,
                                Color.red);
                        pm.addButtonCloseClick("Copy to clipboard",
                                () -> {
                                    BufferedImage bi = 
                                            makeBufferedImageScreenShot();
                                    PlotPopupMenu.copyToClipboard(
                                            new SensorSaveCallback(bi),
                                            bi.getWidth(), bi.getHeight(),
                                            true);
                                });
                        pm.addButtonCloseClick("Reset zoom",
                                () -> zoomHandler.reset());
                        // The menu is added and placed only when resize returns true.
                        if (pm.resize())
                        {
                            frame.addPage(pm);
                            pm.setPositionLater(me);
                        }
                    }

                    SensorRealTimePanel.this
                            .setCursor(Cursor.getDefaultCursor());
                    lastPoint = null;
                }

                @Override
                public void mouseDragged(MouseEvent me)
                {
                    if (lastPoint == null)
                    {
                        return;
                    }

                    SensorRealTimePanel.this.setCursor(Cursor
                            .getPredefinedCursor(Cursor.MOVE_CURSOR));
                    Rectangle r = getImageRect();

                    // The offset is last point minus current point, so dragging right gives a
                    // negative data delta and the content follows the cursor.
                    double dx = xZ.toDataDelta(lastPoint.x - me.getX(),
                            r.width);
                    double dy = yZ.toDataDelta(lastPoint.y - me.getY(),
                            r.height);
                    zoomHandler.pan(dx, 0, dy, 0);
                    // Each drag step pans by the move since the previous event, not since the
                    // press, so deltas do not add up twice.
                    lastPoint = me.getPoint();
                }

                @Override
                public void mouseWheelMoved(MouseWheelEvent mwe)
                {
                    // Wheel zoom works only over the image area and centres on the data point
                    // under the cursor, converted through each axis.
                    Rectangle r = getImageRect();
                    if (r.contains(mwe.getPoint()))
                    {
                        double mouseX = xZ.toData(mwe.getX(), r.x, r.width);
                        double mouseY = yZ.toData(mwe.getY(), r.y, r.height);
                        zoomHandler.zoom(mouseX, mouseY, mwe.getWheelRotation());
                    }
                }
            };
            addMouseListener(mouseAdapter);
            addMouseMotionListener(mouseAdapter);
            addMouseWheelListener(mouseAdapter);
            addComponentListener(new ComponentAdapter()
            {
                @Override
                public void componentResized(ComponentEvent ce)
                {
                    updateOverviewPosition();
                }
            });
        }

        /**
         * Places the zoom overview over the top-left of the image area; with MARGIN_LEFT 55 and
         * MARGIN_TOP 10 it lands at x 55+55-45 = 65 and y 10+10 = 20.
         */
        private void updateOverviewPosition()
        {
            ZoomAxis.ZoomOverviewPanel zoomOverviewPanel = zoomHandler
                    .getZoomOverviewPanel();
            if (zoomOverviewPanel != null && getWidth() > 0)
            {
                zoomOverviewPanel.calculateScale();
                // Keeps the overview at least 40 pixels high after calculateScale, however small
                // the computed height.
                if (zoomOverviewPanel.getHeight() < 40)
                {
                    zoomOverviewPanel.setSize(zoomOverviewPanel.getWidth(), 40);
                }
                Rectangle r = getImageRect();
                zoomOverviewPanel.setLocation(r.x + MARGIN_LEFT - 45,
                        MARGIN_TOP + r.y);
                // Z-order 0 puts the overview in front of any other child component.
                setComponentZOrder(zoomOverviewPanel, 0);
            }
        }

        /**
         * Allocates a fresh image and byte buffer sized to the camera, so a camera with another
         * width or band count gets matching arrays on the next start.
         */
        @Override
        public void init(Camera camera, FrameCount frameCount)
        {
            pixels = camera.getWidth().value;
            bands = camera.getBandCount().value;
            image = new BufferedImage(pixels, bands, BufferedImage.TYPE_3BYTE_BGR);
            data = ((DataBufferByte)(image.getRaster().getDataBuffer()))
                    .getData();

            MaxSignal maxSignal = camera.getMaxSignal();
            maxSignalValue = maxSignal.maxPixelValue();
            // factor is 255 times the value returned by inverted(), and is used both for display
            // scaling and for the inverse in the tooltip.
            factor = 255.0f * maxSignal.inverted();
            badPixels = camera.getBadPixels();
            // Zoom ranges span 0 to pixels on x and 0 to bands on y, one data unit per image
            // pixel.
            zoomHandler.setSize(0, pixels, 0, bands, 1);

            // The overview is placed later on the Swing event thread, because the handler's size
            // has just changed.
            SwingUtilities.invokeLater(() -> updateOverviewPosition());
        }

        @Override
        public void apply(FrameStack frameStack)
        {
            // Frames closer than 100 ms to the last drawn one are dropped, and lastupdate is not
            // touched, so the next frame after the gap is drawn.
            if (System.currentTimeMillis() - lastupdate < 100)
            {
                // Skip in order to draw maximum 10 times/second
                return;
            }

            lastupdate = System.currentTimeMillis();
            RawFrame rawFrame = frameStack.getFrame();

            // Bad-pixel correction changes the RawFrame in place, before any pixel is read below.
            if (applyBadPixels.isSelected() && badPixels != null)
            {
                badPixels.apply(rawFrame);
            }

            // Read once per frame so every band uses the same preprocessing even if the user
            // changes the selection mid-loop.
            int pre = preProcessingComboBoxInputField.getSelectedIndex();

            int i = 0;
            for (int k = 0; k < bands; k++)
            {
                // Rows are picked per band k and indexed per pixel t; null rows skip that step in
                // the inner loop.
                float[] rbDark = (pre >= 1 ? darkMatrix[k] : null);
                float[] rbReflectance = (pre == 2 ? reMatrixInversed[k] : null);
                for (int t = 0; t < pixels; t++)
                {
                    float value = rawFrame.getFrameValue(k, t);
                    // Saturation is tested on the raw value, before dark subtraction, so a
                    // saturated pixel is red whatever preprocessing is chosen.
                    if (value >= maxSignalValue)
                    {
                        // Show saturation with a red color
                        data[i++] = 0; // blue
                        data[i++] = 0; // green
                        data[i++] = (byte)0xff; // red
                    }
                    else
                    {
                        if (rbDark != null)
                        {
                            // Clamped at zero so a dark level above the signal gives black rather
                            // than a negative value.
                            value = Math.max(0, value - rbDark[t]);
                        }
                        if (rbReflectance != null)
                        {
                            value = value * rbReflectance[t];
                        }

                        // Example: value 1000, dark 100 and reflectance 1.5 give 1350; with factor
                        // 0.1 that is 135. Results are clamped to 0-255, and the byte cast stores
                        // 200 as bits 0xC8, which the tooltip reads back as 200 with a 0xff mask.
                        byte b = (byte)Math.max(0,
                                Math.min(255, value * factor));
                        data[i++] = b; // blue
                        data[i++] = b; // green
                        data[i++] = b; // red
                    }
                }
            }

            // Only asks for a repaint; the image already holds the new bytes through the shared
            // data array.
            repaint();
        }

        /**
         * Renders the plot into a new image the size of the panel; the background is filled first,
         * and child components such as the zoom overview are not drawn.
         */
        public BufferedImage makeBufferedImageScreenShot()
        {
            BufferedImage bi = new BufferedImage(getWidth(), getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = bi.createGraphics();
            try
            {
                g2d.setColor(getBackground());
                g2d.fillRect(0, 0, getWidth(), getHeight());
                renderPlot(g2d);
            }
            finally
            {
                g2d.dispose();
            }

            return bi;
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            // With no image, before init or after reset, only the info text is drawn.
            if (image == null)
            {
                infoText.draw(g, getWidth(), getHeight());
                return;
            }

            renderPlot((Graphics2D)g);
            super.paintChildren(g);
        }

        private void renderPlot(Graphics2D g2)
        {
            // Works on a copy of the Graphics so the rendering hints and colour set here do not
            // leak to the caller.
            Graphics2D thisg2 = (Graphics2D)g2.create();
            try
            {
                thisg2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                thisg2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                Rectangle r = getImageRect();

                // Draws only the zoomed data range onto the image rectangle; the int casts
                // truncate the range, so the visible source area snaps to whole pixels and bands.
                thisg2.drawImage(image, r.x, r.y, r.x + r.width, r.y + r.height,
                        (int)xZ.min, (int)yZ.min, (int)xZ.max,
                        (int)yZ.max, null);
                    

                thisg2.setColor(
                        BreezeTheme.getInstance().getLabelForeground());
                thisg2.drawRect(r.x, r.y, r.width, r.height);
                drawAxes(thisg2, r, xZ, yZ);
            }
            finally
            {
                thisg2.dispose();
            }
        }

        /**
         * Both axes use the zoom ranges for labels and map data to screen with the same toScreen
         * calls that position the image, so ticks line up with pixels.
         */
        private void drawAxes(Graphics2D g2, Rectangle r, ZoomAxis xZAxis,
                ZoomAxis yZAxis)
        {
            Color color = BreezeTheme.getInstance().getLabelForeground();
            
            PlotAxisPainter.drawAxis(g2,
                    new AxisRange(xZAxis.min, xZAxis.max),
                    x -> xZAxis.toScreen(x, r.x, r.width), r, true, "pixels",
                    color, null, false, null);
            
            PlotAxisPainter.drawAxis(g2,
                    new AxisRange(yZAxis.min, yZAxis.max),
                    y -> yZAxis.toScreen(y, r.y, r.height), r, false, "bands",
                    color, null, false, null);
        }

        private Rectangle getImageRect()
        {
            // Width and height stay at least 1, so a panel narrower than the margins, such as
            // width 50 (50-55-10 = -15), still gives a 1-pixel area.
            return new Rectangle(MARGIN_LEFT, MARGIN_TOP,
                    Math.max(1, getWidth() - MARGIN_LEFT - MARGIN_RIGHT),
                    Math.max(1, getHeight() - MARGIN_TOP - MARGIN_BOTTOM));
        }

        public Image getImage()
        {
            return image;
        }

        public Image getOrigImage()
        {
            return image;
        }

        public void contentPaint()
        {
            repaint();
        }

        public ZoomAxis.ZoomHandler getZoomHandler()
        {
            return zoomHandler;
        }

        /**
         * A fixed scale of 1 matches the one data unit per pixel given to the zoom handler in
         * init.
         */
        public double getScale()
        {
            return 1;
        }

        public void reset()
        {
            // Clearing the image stops plotting and tooltips until init runs again; the zoom is
            // cleared too.
            image = null;
            zoomHandler.clear();
            repaint();
        }

        @Override
        public void stop()
        {
        }

        @Override
        public String getToolTipText(MouseEvent me)
        {
            Rectangle r = getImageRect();
            if (image != null && data != null && r.contains(me.getPoint()))
            {
                // Mouse positions are converted to data coordinates through the zoom axes and then
                // truncated to pixel and band indices.
                int ix = (int)xZ.toData(me.getX(), r.x, r.width);
                int iy = (int)yZ.toData(me.getY(), r.y, r.height);
                // Points that fall outside the frame after conversion give no tooltip.
                if (!(ix < 0 || ix >= pixels || iy < 0 || iy >= bands))
                {
                    // Same layout that apply writes: with 640 pixels, band 2 and pixel 5 start at
                    // (2*640+5)*3 = 3855, and the red byte is at 3857.
                    int idx = (iy * pixels + ix) * 3;
                    // Bytes are masked with 0xff because values above 127 are stored as negative
                    // Java bytes.
                    int saturated = (int)data[idx + 2] & 0xff;
                    boolean highlightSaturated = saturated == 255
                            && ((int)data[idx + 1] & 0xff) == 0
                            && ((int)data[idx] & 0xff) == 0;

                    // Grey pixels have equal blue, green and red bytes, so only the saturation
                    // branch writes pure red; for those the maximum signal is shown, otherwise the
                    // grey level divided by factor, which is the value after preprocessing and
                    // rounding.
                    double value = (highlightSaturated ? (double)maxSignalValue
                            : (float)saturated / factor);
                    
                    HtmlBuilder builder = new HtmlBuilder();
                    builder.startTable();
                    builder.addHeaderRow("Sensor Data");
                    // Pixel and band are shown 1-based, while the indices used above start at 0.
                    builder.addDataRow("Pixel:", String.valueOf(ix + 1));
                    builder.addDataRow("Band:", String.valueOf(iy + 1));
                    String v = RtDataFormat.toString(value);
                    if (highlightSaturated)
                    {
                        v += " <font color='#cc0000'><b>(SAT)</b></font>";
                    }
                    builder.addDataRow("Value:", v);
                    builder.endTable();

                    return builder.toString();
                }
            }
            return null;
        }
    }

    /**
     * Wraps a ready screenshot so the clipboard copy in the context menu can take it through the
     * ImageSaveCallback interface.
     */
    public static class SensorSaveCallback implements PlotPopupMenu.ImageSaveCallback
    {
        private final BufferedImage image;

        public SensorSaveCallback(BufferedImage image)
        {
            this.image = image;
        }

        public void saveSVG(File file)
        {
            // Not implemented
        }

        /**
         * Returns the stored screenshot whatever width, height or flag is passed; the caller gives
         * the image's own size, so they match.
         */
        public BufferedImage makeBufferedImageScreenShot(int w, int h,
                boolean showIncompatibleSVGInformation)
        {
            return image;
        }
    }

}
