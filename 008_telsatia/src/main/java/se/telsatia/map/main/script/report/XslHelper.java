/*
 * Turns an HTML report into RTF and PDF files and also offers small helpers for report text.
 * writeXslFoFromHtml rewrites image paths to absolute file URIs and parses the HTML into a DOM
 * with HtmlCleaner. It copies that DOM through xml2FO, then calls fo2PDF once per output type with
 * the xhtml2fo3.xsl stylesheet so that Apache FOP renders it. createPngEncode returns a bundled
 * image as Base64 text, and xmlAppend escapes text for XML markup.
 */
package se.telsatia.map.main.script.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Path;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FopFactory;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;
import org.w3c.dom.Document;

import se.telsatia.map.common.connection.Base64;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.script.fop.FOPReporter;

public class XslHelper {

	/**
	 * Looks up fileName under the image folder relative to this class's package.
	 */
	public static String createPngEncode(String fileName) {
		InputStream is = null;
		ByteArrayOutputStream os = null;
		String retr = null;
		try {
			is = XslHelper.class.getResourceAsStream("image/"+fileName);
			// The whole resource is read into the buffer.
			// The result is the Base64 text of the image, or null on an IOException.
			byte b[] = is.readAllBytes();
			// 100000 is only the starting capacity; the buffer grows as the encoder writes.
			os = new ByteArrayOutputStream(100000);
			OutputStream tool = new Base64.OutputStream(os);
			tool.write(b);
			// The encoding stream is closed before os is read, so any final buffered bytes reach
			// os first.
			tool.close();
			retr = os.toString();
		} catch (IOException f) {
		} finally {
			try {
				is.close();
				os.close();
			} catch (IOException g) {
			}
		}
		return retr;
	}
	
	/**
	 * Compiles xslt from the given text, applies it to input and feeds the resulting FO as SAX
	 * events into a FOP renderer for outputType, which writes to baos. Any failure is logged and
	 * reported rather than thrown, so the caller gets no exception.
	 */
	public static void fo2PDF(Document input, String xslt, String outputType, OutputStream baos) {
        // Construct a FopFactory
        FopFactory fopFactory = FopFactory.newInstance(Path.of(".").toUri());
 
        // The FopFactory uses the working directory as its base URI, so relative URIs in the FO
        // resolve against it.
        try {
        	TransformerFactory factory = TransformerFactory.newInstance();
        	StreamSource source = new StreamSource(new StringReader(xslt));
            Transformer transformer = factory.newTransformer(source);
            // The string 2.0 is handed to the stylesheet as versionParam.
            transformer.setParameter("versionParam", "2.0");
 
            // Setup input and output for XSLT transformation
            // Resulting SAX events (the generated FO) must be piped through to
            // FOP
            Result res = new SAXResult(fopFactory.newFop(outputType, baos).getDefaultHandler());
            Source src = new DOMSource(input);
 
            // Start XSLT transformation and FOP processing
            transformer.transform(src, res);
        } catch (Exception e) {
            ErrorHandler.logAndReportException(e);
        } 
    }
	
	public static void writeXslFoFromHtml(StringBuffer stringBuffer, File dir) throws Exception {
		// Sources that begin with ..\ are parked as temp so that they skip the output\ prefix;
		// a.png becomes output\a.png, while ..\b.png ends up as plain b.png.
		String html = stringBuffer.toString().replace("img src=\"..\\", "temp src=\"").replace("img src=\"", "img src=\"output\\");
		html = html.replace("temp src=", "img src=");
		String tempUrlStart = dir.getAbsolutePath();
		// Adding the separator keeps the directory name from running into the image path when they
		// are joined below.
		if (!tempUrlStart.endsWith(IniManager.getFileSeparator())) {
			tempUrlStart+= IniManager.getFileSeparator();
		}
		html = html.replace("img src=\"", "img src=\"file:///" + tempUrlStart);
		ByteArrayInputStream bais = new ByteArrayInputStream(html.getBytes());
		HtmlCleaner cleaner = new HtmlCleaner();
		CleanerProperties props = cleaner.getProperties();
		DomSerializer serializer = new DomSerializer(props, true);
		Document doc = null;
		try {
			doc = serializer.createDOM(cleaner.clean(bais));
		} catch (Exception e) {
			ErrorHandler.logAndReportException(e);
		}
		Document out = null;
		try {
			out = xml2FO(doc);
		} catch (Exception e) {
			ErrorHandler.logAndReportException("ERROR: " + e.getMessage(), e);
		}
		try {
			FOPReporter reporter = new FOPReporter();
			String xsl = reporter.getTemplateFromResource("se/telsatia/map/main/script/report/xsl/xhtml2fo3.xsl");
			// The same out document is rendered twice, first to breeze.rtf and then to breeze.pdf
			// in dir, and each file is closed before the next one is opened.
			FileOutputStream fos = new FileOutputStream(new File(dir, "breeze.rtf"));
			fo2PDF(out, xsl, "application/rtf", fos);
			fos.close();
			fos = new FileOutputStream(new File(dir, "breeze.pdf"));
			fo2PDF(out, xsl, "application/pdf", fos);
			fos.close();
		} catch (FileNotFoundException e) {
			ErrorHandler.logAndReportException("Error creating PDF", e);
		} catch (IOException e) {
			ErrorHandler.logAndReportException("Error writing PDF", e);
		}
	}
	
	/**
	 * Copies doc into a new DOM with a transformer that has no stylesheet. It returns the new
	 * Document, or null if the transform fails; if the factory yields a null transformer, the JVM
	 * exits with status 1.
	 */
	public static Document xml2FO(Document doc) throws Exception {
	    DOMSource source = new DOMSource(doc);
	    DOMResult result = new DOMResult();
	    TransformerFactory transFactory = TransformerFactory.newInstance();
	    Transformer trans = transFactory.newTransformer();
	    
	    if (trans == null) {
	      Logg.error("Error creating transformer");
	      System.exit(1);
	    }
	    try {
	      trans.transform(source, result);
	    } catch (TransformerException e) {
	    	return null;
	    }
	    Document resDoc = (Document) result.getNode();
	    return resDoc; 
	  }
	

	/**
	 * Appends str to buf with &, ", < and > replaced by entities, so a<b is appended as a&lt;b; an
	 * empty str appends nothing.
	 */
	public void xmlAppend(StringBuffer buf, String str) {
		char[] from = {'&', '"', '<', '>'};
		String[] to = {"&amp;", "&quot;", "&lt;", "&gt;"};
		char c;
		for (int i = 0; i < str.length(); i++) {
			c = str.charAt(i);
			// A character is appended unchanged only when the last candidate has been checked
			// without a match.
			for (int j = 0; j < from.length; j++) {
				if (c == from[j]) {
					buf.append(to[j]);
					break;
				} else if (j == from.length - 1) buf.append(c);
			}
		}
	}
}
