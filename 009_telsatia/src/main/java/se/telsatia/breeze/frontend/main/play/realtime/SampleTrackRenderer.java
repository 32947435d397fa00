/*
 * Draws sample tracks onto camera stream images as an image post-processor. Callers queue tracks
 * with add and set options with the setters. Each postProcessImage call then transforms every
 * queued track to its line in the image, fills it with a variable colour, and draws its border,
 * corner marks and centre cross, faded by the age the stream reports. Tracks are pruned when there
 * are too many, when null, or when they leave the image during playback. Any drawing error clears
 * the whole list.
 */
package se.telsatia.breeze.frontend.main.play.realtime;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import se.telsatia.breeze.common.entry.sample.TrackInformation;
import se.telsatia.breeze.common.realtime.variable.RtBasicVariable;
import se.telsatia.breeze.common.realtime.variable.SampleTrackInterface;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.CameraStreamPanel;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.PushbroomStreamImage;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.recorder.BreezeRecorder;

public class SampleTrackRenderer implements CameraStreamPanel.ImagePostProcessor {

    /**
     * Tracks are appended in arrival order, so index 0 is the oldest and is pruned first.
     */
    private final List<SampleTrack> trackList = new LinkedList<>();
    /**
     * Both colour arrays are indexed by the age from CameraStreamPanel.TrackInfo.
     */
    private final Color[] trackColor;
    private final Color[] trackCrossColor;
    private final float trackStrokeWidth = 2.0f;
    private boolean showTrackBox = true;
    private boolean showCenterCross = true;
    private boolean drawTrack = false;
    private RtBasicVariable realtimeVariable;
    private boolean blending = false;
    /**
     * Static, so every renderer instance shares one stroke and rebuilds it whenever the needed
     * width changes.
     */
    private static BasicStroke trackStroke;
    /**
     * Caches one translucent copy of each variable colour, keyed by the opaque colour.
     */
    private final HashMap<Color, Color> hashMap = new HashMap<>();
    private BreezeRecorder.RecordMode recordMode;

    private static int MaxTrackSize = 5000;

    public SampleTrackRenderer() {
        super();
        // One entry per age from 0 through MaxAge inclusive.
        trackColor = new Color[CameraStreamPanel.TrackInfo.MaxAge + 1];
        trackCrossColor = new Color[CameraStreamPanel.TrackInfo.MaxAge + 1];
        for (int i = 0; i < trackColor.length; i++) {
            // Grey and alpha fall by 50 per age step: age 0 is 255, age 1 is 205, age 2 is 155.
            int color = 255 - (i * 50);
            trackCrossColor[i] =  trackColor[i] = new Color(color, color, color, color);
        }
    }

    public void setVariable(RtBasicVariable realtimeVariable) {
        this.realtimeVariable = realtimeVariable;
    }

    public void setBlending(boolean blending) {
        this.blending = blending;
    }

    public void setShowTrackBox(boolean showTrackBox) {
        this.showTrackBox = showTrackBox;
        // The centre cross has no setter of its own and follows the box setting.
        this.showCenterCross = showTrackBox;
    }

    public void setShowTrackBorder(boolean drawTrack) {
        this.drawTrack = drawTrack;
    }

    public void setRecordMode(BreezeRecorder.RecordMode recordMode) {
        this.recordMode = recordMode;
    }

    /**
     * Border colour of the tracks, fading with track age like the default grey.
     */
    public void setTrackColor(Color color) {
        // Only the border colours change. The centre cross and corner marks keep the default grey
        // from the constructor.
        for (int i = 0; i < trackColor.length; i++) {
            trackColor[i] = new Color(color.getRed(), color.getGreen(), color.getBlue(), 255 - (i * 50));
        }
    }


    @Override
    public void postProcessImage(CameraStreamPanel.StreamImage streamImage, long streamBottomLine) {
        if (trackList.isEmpty()) return;
        PushbroomStreamImage.ImageDirection id = streamImage.getImageDirection();
        float scale = streamImage.getImageScale();
        Camera.CameraCaptureType cameraCaptureType = streamImage.getType();
        float rscale = 1 / scale;
        boolean isPushbroom = cameraCaptureType.isPushbroom();
        // For pushbroom images the graphics are later scaled by 1/scale, so the stroke width is
        // multiplied by scale. With scale 2 the stroke is 4 and is drawn 2 pixels wide.
        float newStrokeW = (isPushbroom ? trackStrokeWidth * scale : trackStrokeWidth);

        Graphics2D cg = streamImage.getGraphics();

        cg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        cg.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_NORMALIZE);
            // The stroke is only rebuilt when its width differs from the width computed for this
            // image.
            if (trackStroke == null || trackStroke.getLineWidth() != newStrokeW) {
                trackStroke = new BasicStroke(newStrokeW,
                        BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f);
            }

        cg.setStroke(trackStroke);

        if (isPushbroom) {
            cg.scale(rscale, rscale);
        }

        // Half the length of a centre-cross arm, 6 pixels after any pushbroom rescaling.
        int half_cross = (isPushbroom ? Math.round(6 * scale) : 6);

        float w = (streamImage.getWidth() * scale);
        float h = (streamImage.getHeight() * scale);
        // The image's extent along the scan direction, used to measure flow-direction distances
        // from the far edge.
        float maxDistance = (id.isVertical() ? h : w);

        // Keeps at most MaxTrackSize tracks by removing the oldest first.
        while (trackList.size() > MaxTrackSize) {
            trackList.remove(0);
        }

        try {
            // Walks backwards so that removing entry i does not shift the entries still to be
            // visited.
            for (int i = trackList.size() - 1; i >= 0; --i) {
                SampleTrack track = trackList.get(i);
                if (track == null) {
                    trackList.remove(i);
                    continue;
                }

                Shape trackPath = track.getPath();
                Rectangle trackBounds = trackPath.getBounds();
                TrackInformation trackInformation = track.getTrackInformation();
                // The line where the track ends, its start line plus its height.
                long y = trackInformation.getStartLine() + trackBounds.height;
                CameraStreamPanel.TrackInfo trackInfo = streamImage.getFrameNumberLineIndex(y);
                // A track whose end line is not in the frame index is skipped. During Play it is
                // also removed once that line lies outside the image, so it never comes back.
                if (trackInfo == null) {
                    if (recordMode.equals(BreezeRecorder.RecordMode.Play) && !streamImage.isInside(y)) {
                        trackList.remove(i);
                    }
                    continue;
                }
                int line = trackInfo.line();

                // Saved here and restored after each track, so each track's translations and
                // rotations start from the same base.
                AffineTransform originalTransform = cg.getTransform();
                if (id.shouldRotate()) {
                    cg.translate(w, h);
                    cg.rotate(Math.PI);
                }

                if (isPushbroom) {
                    float dist;
                    if (id.isFlow()) {
                        dist = maxDistance - (line * scale) - trackBounds.height;
                    } else {
                        dist = (trackInfo.line() * scale) - trackBounds.height;
                    }
                    if (id.isVertical()) {
                        cg.translate(trackInformation.getxOffset(), dist);
                    } else {
                        // Horizontal images swap axes: the track is moved along x from the right
                        // edge and then turned a quarter turn.
                        cg.translate(w - dist, trackInformation.getxOffset());
                        cg.rotate(Math.PI / 2);
                    }
                } else {
                    // For other capture types the track's bottom edge is put on the reported line,
                    // unscaled.
                    cg.translate(trackInformation.getxOffset(), line - trackBounds.height);
                }
                // The shape is filled only for object-only variables that return a colour for this
                // track.
                if (realtimeVariable != null && realtimeVariable.isObjectOnly() ) {
                    Color color = realtimeVariable.getColor(track);
                    if (color != null) {
                        if (blending) {
                            // Blended colours keep the RGB but use alpha 200, and each is created
                            // once and then reused from the map.
                            Color blendColor = hashMap.get(color);
                            if (blendColor == null) {
                                blendColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), 200);
                                hashMap.put(color, blendColor);
                            }
                            cg.setColor(blendColor);
                        } else {
                            cg.setColor(color);
                        }
                        cg.fill(trackPath);
                    }
                }

                if (drawTrack) {
                    cg.setStroke(trackStroke);
                    cg.setColor(trackColor[trackInfo.age()]);
                    cg.draw(trackPath);
                }
                cg.setColor(trackCrossColor[trackInfo.age()]);

                if (showTrackBox) {
                    // Draws L-shaped marks of length d at the four corners of the bounds. With
                    // scale 1.5, d is ceil(15) = 15.
                    Rectangle b = trackPath.getBounds();
                    int endX = b.x + b.width;
                    int endY = b.y + b.height;
                    int d = (int) Math.ceil(10 * scale);
                    cg.setStroke(trackStroke);
                    cg.drawLine(b.x, b.y, b.x + d, b.y);
                    cg.drawLine(b.x, b.y, b.x, b.y + d);
                    cg.drawLine(endX, b.y, endX - d, b.y);
                    cg.drawLine(endX, b.y, endX, b.y + d);
                    cg.drawLine(b.x, endY, b.x + d, endY);
                    cg.drawLine(b.x, endY, b.x, endY - d);
                    cg.drawLine(endX, endY, endX - d, endY);
                    cg.drawLine(endX, endY, endX, endY - d);
                }
                if (showCenterCross) {
                    // The x offset is subtracted because the transform was already translated by
                    // it. y is used as it is.
                    int x = Math.round(trackInformation.getX() - trackInformation.getxOffset());
                    int y1 = Math.round(trackInformation.getY());
                    cg.drawLine(x - half_cross, y1 - half_cross, x + half_cross, y1 + half_cross);
                    cg.drawLine(x - half_cross, y1 + half_cross, x + half_cross, y1 - half_cross);
                }
                cg.setTransform(originalTransform);
            }
        } catch (Exception e) {
            reset();
            System.err.println("Cannot draw samples tracks: " + e.getMessage());
        }
        // The Graphics2D from getGraphics is disposed once drawing is done, including after an
        // exception.
        cg.dispose();
    }

    public void add(SampleTrack track) {
        trackList.add(track);
    }

    /**
     * Errors from clear are ignored, so reset never throws.
     */
    public void reset() {
        try {
            trackList.clear();
        } catch (Exception e) { }
    }


    /**
     * Pairs a sample's track information with its outline shape, which is what the renderer
     * positions and draws.
     */
    public static class SampleTrack implements SampleTrackInterface {

        private final TrackInformation trackInformation;
        private Shape path;

        public SampleTrack(Sample sample) {
            // Takes the sample's path as a general path, created if needed.
            this(sample.getTrackInformation(), sample.getPath().getOrCreateGeneralPath());
        }

        public SampleTrack(TrackInformation trackInformation, Shape path) {
            this.trackInformation = trackInformation;
            this.path = path;
        }

        public TrackInformation getTrackInformation() {
            return trackInformation;
        }

        public void setPath(GeneralPath path) {
            this.path = path;
        }

        public Shape getPath() {
            return path;
        }

        @Override
        public float getAnalyseValue(String analyse, String variable) {
            return 0;
        }

        /**
         * Always returns null, so no bin has a descriptor colour here.
         */
        public Color getDescriptorColor(int bin) {
            return null;
        }
    }


}
