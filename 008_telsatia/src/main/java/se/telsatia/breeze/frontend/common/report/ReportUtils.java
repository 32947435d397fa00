/*
 * Turns report inputs into text for the HTML template. Images become base64 data URIs labelled as
 * PNG, classpath resources are read into bytes or strings, and report fields are rendered as
 * header and cell strings. serializeHeader and getStringValue share one convention: a direction
 * descriptor is split at a semicolon into a degree column and a direction column. Missing values
 * become empty strings or, for thumbnails, a marker.
 */
package se.telsatia.breeze.frontend.common.report;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AdditionalFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.spatial.PlsPredDistributionDescriptor;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.Thumbnail;

public class ReportUtils {

    public static String getClasspathInlineImageDataString(String path) {
        byte[] imageBytes = readResourceToByteArray(path);
        return getBase64String(imageBytes);
    }

    /**
     * A missing file is rethrown as the checked NoSuchFileException so callers can tell it apart;
     * other read failures become unchecked.
     */
    public static String getAbsolutePathInlineImageDataString(String absolutePath) throws NoSuchFileException {
        try {
            byte[] imageBytes = Files.readAllBytes(Paths.get(absolutePath));
            return getBase64String(imageBytes);
        } catch (NoSuchFileException e) {
            throw e;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the thumbnail's data URI, or the text --MISSING-- when there is no thumbnail.
     */
    public static String createImageTagString(Thumbnail thumbnail, LimitConfiguration config) {
        try {
            return getThumbnailImageDataString(thumbnail, config);
        } catch (NoSuchFileException e) {
            return "--MISSING--";
        }
    }

    public static String getThumbnailImageDataString(Thumbnail thumbnail, LimitConfiguration config) throws NoSuchFileException {
        if (thumbnail == null) {
            // A null thumbnail is reported like a missing file, which createImageTagString turns
            // into the marker.
            throw new NoSuchFileException("");
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            final BufferedImage render = thumbnail.render(config);
            if (render != null) {
                // Closing the Base64 wrapper writes the final padding, so it must close before bos
                // is read. When render is null nothing is written, and the result is a data URI
                // with an empty payload.
                try (OutputStream b64 = Base64.getEncoder().wrap(bos)) {
                    ImageIO.write(render, "png", b64);
                }
            }
            // Base64 output is pure ASCII, so decoding it as ISO-8859-1 is lossless.
            return String.format("data:image/png;base64,%s", bos.toString(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getBase64String(byte[] imageBytes) {
        return String.format("data:image/png;base64,%s", Base64.getEncoder().encodeToString(imageBytes));
    }
    public static String readResourceToString(String filepath) {
        byte[] data = readResourceToByteArray(filepath);
        // Decodes the bytes with the platform default charset.
        return new String(data);
    }

    public static byte[] readResourceToByteArray(String filepath) {
        // Resolved through the class loader, so filepath is relative to the classpath root and
        // takes no leading slash.
        final InputStream resourceAsStream = FreemarkerReportCreator.class.getClassLoader().getResourceAsStream(filepath);
        if (resourceAsStream == null) {
            throw new RuntimeException(String.format("Could not find resource '%s'", filepath));
        }
        try {
            return IOUtils.toByteArray(resourceAsStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String serializeHeader(Object field) {
        if (field instanceof DescriptorTreeNode descr) {
            final String a1 = descr.getAliasOrNodeString(FunctionTreeNode.TextType.Table);
            if (isDirectionDescriptor(descr)) {
                // A direction descriptor yields two header names joined by a semicolon: alias Dir
                // gives "Dir_degree;Dir".
                return a1 + "_degree" + ";" + a1;
            } else {
                return a1;
            }
        } else if (field instanceof AdditionalFactor af) {
            return af.getName();
        } else if (field instanceof Factor f) {
            return f.getName();
        } else {
            return field.toString();
        }
    }

    private static boolean isDirectionDescriptor(DescriptorTreeNode descr) {
        // Only output index 2 of a node whose function is a PlsPredDistributionDescriptor counts
        // as a direction value.
        return (descr.getFunction() instanceof PlsPredDistributionDescriptor) && descr.getIndex() == 2;
    }

    /**
     * Replaces every dot, not only a decimal one: "1.25" with "," becomes "1,25".
     */
    static String formatNumber(String valueString, String numberSeparator) {
        if (numberSeparator.equals(".")) {
            return valueString;
        } else {
            return valueString.replaceAll("\\.", numberSeparator);
        }
    }

    static String getValue(Sample sample, Object field, String decimalSeparator) {
        String res = getStringValue(field, sample);
        // Fields with no text form render as an empty cell.
        if (res == null) {
            return "";
        }

        if (decimalSeparator.equals(".")) {
            return res;
        } else {
            return res.replaceAll("\\.", decimalSeparator);
        }
    }

    public static String getStringValue(Object field, Sample sample) {
        if (field instanceof Factor factor) {
            return factor.getStringValue(sample);
        } else if (field instanceof Identifier ident) {
            return ident.getTextValue(sample);
        } else if (field instanceof FunctionResult fres) {
            var r1 = fres.getUnformattedValue(6);
            if (isDirectionDescriptor(fres.getNode())) {
                // Split degree and direction into separate columns
                return r1.replace("° ", ";");
            } else {
                return r1;
            }
        } else if (field instanceof Entry entry) {
            return entry.getName();
        } else if (field instanceof Sample samp) {
            return samp.getRecursiveName(Sample.DefaultSampleLabel.IDX_SAMPLE);
        } else if (field instanceof Thumbnail) {
            // Thumbnails yield empty text rather than null.
            return "";
        } else {
            // null marks an unsupported field type; getValue maps it to an empty string.
            return null;
        }
    }

}
