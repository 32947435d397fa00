/*
 * Builds, for each band and pixel, the reciprocal of a camera's stored reference matrix, and
 * supplies a matching dark matrix. The reference comes from the camera property ReMatrix as Base64
 * bytes. It is decoded into a RawFrame whose sample type is inferred from its length, then
 * inverted element by element. If the camera does not use references, the property is empty, or no
 * frame results, the inverse is all ones; without a dark reference the dark matrix is all zeros.
 */
package se.telsatia.breeze.common.frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;

import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.AverageFloatMatrix;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.hardware.camera.RemoteCamera;

public class DrReMatrix {
    
    private final RemoteCamera camera;
    private RawFrame reFrame = null;
    private float[][] reMatrixInversed = null;
    
    public DrReMatrix(RemoteCamera camera) {
        this.camera = camera;
        if (camera.useReferencesWhenRecordingWithThisCamera()) {
            String reMatrix = camera.getRemoteSettings().getCameraProperty("ReMatrix");
            if (reMatrix.length() > 0) {
                byte[] reMatrixBase64 = Base64.getDecoder().decode(reMatrix);
                // Bytes per sample are the total length divided by bands times width: 100 bands,
                // 640 pixels and 256000 bytes give 4, which is passed to
                // DataSize.fromEvinceDataSize.
                int pixels = camera.getBandCount().value*camera.getWidth().value;
                reFrame = createFrame(camera, reMatrixBase64, DataSize.fromEvinceDataSize(reMatrixBase64.length / pixels), camera.isFlipped());
                if (reFrame != null) {
                    reMatrixInversed = reFrame.toFloatMatrix().toArray2();
                    for (int b = 0; b < reMatrixInversed.length; b++) {
                        for (int w = 0; w < reMatrixInversed[b].length; w++) {
                            float frameValue = reMatrixInversed[b][w];
                            // Zero entries stay zero instead of becoming infinity.
                            if (frameValue != 0) {
                                reMatrixInversed[b][w] = 1 / frameValue;
                            }
                        }
                    }
                }
            }
        }
        // Filled with ones so every band and pixel still has a value when no reference was loaded.
        if (reMatrixInversed == null) { 
            reMatrixInversed = createWithValue(camera, 1);
        }
    }
    
    private float[][] createWithValue(RemoteCamera camera, float v) {
        float[][] m = new float[camera.getBandCount().value][];
        int width = camera.getWidth().value;
        for (int b = 0; b < m.length; b++) {
            m[b] = new float[width];
            for (int w = 0; w < width; w++) {
                m[b][w] = v;
            }
        }
        return m;
    }
    
    public Frame getFrame() {
        return reFrame;
    }
    
    public float[][] getReMatrixInversed() {
        return reMatrixInversed;
    }

    /**
     * Float and double data are read as little-endian and always stored in a FloatFrame, with
     * doubles narrowed to float. Short and byte data go into the frame type matching the size,
     * read with no buffer offset.
     */
    private static RawFrame createFrame(RemoteCamera camera, byte[] buffer, DataSize type, boolean flipped) {
        // Create and fill frame with data
        RawFrame frame;
        if (type.equals(DataSize.FLOAT_4) || type.equals(DataSize.DOUBLE_8)) {
            float[] temp;
            if(type.equals(DataSize.DOUBLE_8)){
                double[] temp2 = new double[buffer.length/8];
                ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer().get(temp2);
                temp = new float[temp2.length];

                for(int i = 0; i < temp2.length; i++){
                    temp[i] = (float)temp2[i];
                }
            } else {
                temp = new float[buffer.length/4];
                ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(temp);
            }
            FloatFrame floatFrame = (FloatFrame) Frame.createFrame(DataSize.FLOAT_4, camera.getBandCount(), camera.getWidth(), camera.getBandNames());
            floatFrame.copyFromBuffer(temp, camera.getInterleave(), flipped);
            frame = floatFrame;
        } else {
            frame = Frame.createFrame(type, camera.getBandCount(), camera.getWidth(), camera.getBandNames());
            if (type.equals(DataSize.SHORT_2)) {
                ((ShortFrame)frame).copyFromBuffer(buffer, camera.getInterleave(), camera.getByteOrder(), flipped, 0);
            } else {
                ((ByteFrame)frame).copyFromBuffer(buffer, camera.getInterleave(), flipped, 0);
            }
        }
        return frame;
    }

    public SpectralReference.DarkReference getDarkReference() {
        return ReferenceHelper.getDarkReference(camera);
    }
    
    public float[][] getDarkMatrix() {
        SpectralReference.DarkReference darkReference = getDarkReference();
        if (darkReference != null) {
            // The dark reference matrix is averaged through AverageFloatMatrix and returned as
            // bands-by-pixels arrays. Without a reference the result is zeros of bands by width.
            return new AverageFloatMatrix(darkReference.getMatrix()).toArray2();
        }
        return createWithValue(camera, 0);
    }
}
