/*
 * Renders XML data through an XSL stylesheet into XSL-FO and feeds the result directly to Apache
 * FOP. The public methods choose the output: AWT preview, PDF, RTF or printer. Each of them only
 * picks a MIME type and an optional stream and delegates to render, which builds the matching Fop
 * and runs one XSLT transformation into it. Errors inside render are logged and reported, not
 * thrown, so callers get no signal that rendering failed.
 */
package se.telsatia.map.main.script.fop;

import java.awt.print.PrinterJob;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;

import se.telsatia.map.common.error.ErrorHandler;

public class FOPReporter {
	/**
	 * The factory's base URI is the process working directory, so relative references met during
	 * rendering are resolved from there.
	 */
	public final FopFactory fopFactory = FopFactory.newInstance(Path.of(".").toUri());
	/**
	 * The resource name is resolved relative to this class's package unless it starts with '/'.
	 * Any failure, including a missing resource, returns an empty string. The bytes are decoded
	 * with the platform default charset.
	 */
	public String getTemplateFromResource(String resourceName) {
		try {
			InputStream is = getClass().getResourceAsStream(resourceName);
			byte[] byteArray = is.readAllBytes();
			return new String(byteArray);
		} catch (Exception ex) {
		}
		return "";
	}
	public void renderAWT(String xmlStr, String xslStr) {
		render(xmlStr, xslStr, "application/X-fop-awt-preview", null);
	}
	public void renderPDF(String xmlStr, String xslStr, OutputStream out) {
		render(xmlStr, xslStr, "application/pdf", out);
	}
	/**
	 * Creates or overwrites the file at outputPath. render catches its own errors, so the stream
	 * is still closed after a failed render. A failure to open or close the file is logged and
	 * reported.
	 */
	public void renderPDF(String xmlStr, String xslStr, String outputPath) {
		try {
			OutputStream out = new FileOutputStream(outputPath);
			renderPDF(xmlStr, xslStr, out);
			out.close();
		} catch (Exception ex) {
			ErrorHandler.logAndReportException(ex);
		}
	}
	public void renderPrint(String xstr, String xslStr) {
		// A null MIME type and a null stream select the printing branch in render.
		render(xstr, xslStr, null, null);
	}
	public void renderRTF(String xmlStr, String xslStr, OutputStream out) {
		render(xmlStr, xslStr, "application/rtf", out);
	}
	private void render(String xmlStr, String xslStr, String mimeFormat, OutputStream out) {
		try {
			// Setup input and output for XSLT transformation
			// Setup input stream
			StringReader xmlReader = new StringReader(xmlStr);
			StringReader xslReader = new StringReader(xslStr);
			Fop fop = null;
			// Setup FOP
			if (out != null) {
				// Construct fop with desired output format
				FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
				fop = fopFactory.newFop(mimeFormat, foUserAgent, out);
			} else {
				if (mimeFormat != null) {
					fop = fopFactory.newFop(mimeFormat);
				} else {
					PrinterJob printerJob = PrinterJob.getPrinterJob();
					printerJob.setJobName("Evince Printing");
					FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
					// The PrinterJob is passed to FOP's print renderer through the user agent's
					// renderer options, under the key "printerjob".
					Map<String,Object> map = foUserAgent.getRendererOptions();
					map.put("printerjob", printerJob);
					fop = fopFactory.newFop("application/X-fop-print",foUserAgent);
				}

			}

			// Setup XSLT
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer(new StreamSource(xslReader));
			// Every stylesheet receives the parameter versionParam with the value "2.0".
			transformer.setParameter("versionParam", "2.0");

			// Resulting SAX events (the generated FO) must be piped through to FOP
			Result res = new SAXResult(fop.getDefaultHandler());

			// Start XSLT transformation and FOP processing
			transformer.transform(new StreamSource(xmlReader), res);
		} catch (Exception ex) {
			ErrorHandler.logAndReportException(ex);
		}
	}
}
