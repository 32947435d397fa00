/*
 * Helpers for the HTML report. They turn classpath resources, files and rendered thumbnails into
 * base64 PNG data URIs, produce the header text and cell text for columns, and swap the decimal
 * separator in numbers. The header and value helpers branch on the runtime type of the column
 * object. For the direction output of a PLS distribution descriptor, both use ";" to split the
 * text into two parts.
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
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.spatial.PlsPredDistributionDescriptor;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.Thumbnail;

public class ReportUtils {

	public static String getClasspathInlineImageDataString(String fileName) {
		return getBase64String(readResourceToByteArray(fileName));
	}

	/**
	 * NoSuchFileException is caught before IOException, which it extends, so a missing file
	 * reaches the caller as a checked exception while other read errors become RuntimeException.
	 */
	public static String getAbsolutePathInlineImageDataString(String fileName) throws NoSuchFileException {
		try {
			return getBase64String(Files.readAllBytes(Paths.get(fileName)));
		}
		catch (NoSuchFileException e) {
			throw e;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A null thumbnail or a missing file gives the text "--MISSING--" instead of an image URI.
	 */
	public static String createImageTagString(Thumbnail thumbnail, LimitConfiguration limitConfiguration) {
		try {
			return getThumbnailImageDataString(thumbnail, limitConfiguration);
		} catch (NoSuchFileException e) {
			return "--MISSING--";
		}
	}

	public static String getThumbnailImageDataString(Thumbnail thumbnail, LimitConfiguration limitConfiguration) throws NoSuchFileException {
		if (thumbnail == null) {
			throw new NoSuchFileException("");
		}
		var baos = new ByteArrayOutputStream();
		try {
			BufferedImage image = thumbnail.render(limitConfiguration);
			if(image != null) {
				// Closing the base64 wrapper writes the final padding, so the bytes are complete
				// only after this block. A null image leaves the payload empty, giving
				// "data:image/png;base64,".
				try (OutputStream base64 = Base64.getEncoder().wrap(baos)) {
					ImageIO.write(image, "png", base64);
				}
			}
			// Base64 output is plain ASCII, so ISO-8859-1 decodes it byte for byte.
			return String.format("data:image/png;base64,%s", baos.toString(StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String getBase64String(byte[] bytes) {
		return String.format("data:image/png;base64,%s", Base64.getEncoder().encodeToString(bytes));
	}

	public static String readResourceToString(String fileName) {
		return new String(readResourceToByteArray(fileName));
	}

	public static byte[] readResourceToByteArray(String fileName) {
		// Loaded through a class loader, so the name is relative to the classpath root and has no
		// leading slash. A missing resource throws with its name in the message.
		InputStream is = FreemarkerReportCreator.class.getClassLoader().getResourceAsStream(fileName);
		if (is == null) {
			throw new RuntimeException(String.format("Could not find resource '%s'", fileName));
		}
		try {
			return IOUtils.toByteArray(is);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static String serializeHeader(Object o) {
		var result = "";
		if (o instanceof DescriptorTreeNode node) {
			result = node.getAliasOrNodeString(FunctionTreeNode.TextType.Table);

			if(isDirectionDescriptor(node)) {
				// The name is repeated around "_degree;". For example, node X gives "X_degree;X",
				// which splits at ";" into two header parts.
				result += "_degree;" + result;
			}
		} else if (o instanceof Factor) {
			result = ((Factor) o).getName();
		} else
			result = o.toString();

		return result;
	}

	private static boolean isDirectionDescriptor(DescriptorTreeNode o) {
		return o.getFunction() instanceof PlsPredDistributionDescriptor && o.getIndex() == 2;
	}

	static String formatNumber(String value, String decimalString) {
		if(!decimalString.equals(".")) {
			// Every "." is replaced. For example, "3.14" with "," gives "3,14".
			value = value.replaceAll("\\.", decimalString);
		}
		return value;
	}

	static String getValue(Sample sample, Object o, String decimalString) {
		String value = getStringValue(o, sample);
		// A column type that getStringValue does not handle yields null, which becomes an empty
		// cell.
		if(value == null) return "";
		if(decimalString.equals(".")) return value;

		return value.replaceAll("\\.", decimalString);
	}

	public static String getStringValue(Object col, Sample s) {
		String value = null;
		// The branches are tried in order and the first matching type decides the text.
		if (col instanceof Factor) {
			value = ((Factor) col).getStringValue(s);
		} else if (col instanceof Identifier) {
			value = ((Identifier) col).getTextValue(s);
		} else if (col instanceof FunctionResult res) {
			value = res.getUnformattedValue(6);
			if(isDirectionDescriptor(res.getNode())) {
				// "° " becomes ";", so the value splits into two parts in the same way as the
				// "_degree;" header.
				value = value.replace("\u00b0 ", ";");
			}
		} else if (col instanceof Entry) {
			value = ((Entry) col).getName();
		} else if (col instanceof Sample) {
			value = ((Sample) col).getRecursiveName(Sample.DefaultSampleLabel.IDX_SAMPLE);
		} else if (col instanceof Thumbnail) {
			value = "";
		}
		return value;
	}
}
