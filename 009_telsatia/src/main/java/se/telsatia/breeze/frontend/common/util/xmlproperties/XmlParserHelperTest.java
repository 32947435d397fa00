/*
 * Checks that XmlProperties.outputXML writes a document as UTF-8 whatever the JVM default charset
 * is. It builds a one-element DOM holding non-ASCII text, saves it into a temporary folder and
 * reads the file back as UTF-8.
 */
package se.telsatia.breeze.frontend.common.util.xmlproperties;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.telsatia.breeze.common.util.StringFromFile;
import se.telsatia.breeze.test.SlowTestCategory;
import se.telsatia.map.common.error.Logg;

@Category(SlowTestCategory.class)
public class XmlParserHelperTest {
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    @Test
    public void shouldEncodeXmlOnDiskInUTF8() throws Exception {
        if (Charset.defaultCharset().displayName().equals("UTF-8")) {
            Logg.warn("Default charset is set to UTF-8 - this test will be worthless. It should be run with some old encoding like 'windows-1252'");
        }
        File file = new File(tempFolder.getRoot(), "test.xml");
        Document consequenceDocument = createEmptyDoc();
        Element elem = consequenceDocument.createElement("test");
        elem.setTextContent("ööö");
        consequenceDocument.appendChild(elem);

        XmlProperties.outputXML(file, consequenceDocument);

        // Decoding the bytes as UTF-8 finds the text only if each ö was written as a two-byte
        // UTF-8 sequence; a single-byte encoding would not decode back to ö.
        MatcherAssert.assertThat("string parsed with utf-8 actually contains ööö",
                new StringFromFile(file, StandardCharsets.UTF_8).toString(),
                CoreMatchers.containsString("ööö"));
    }

    private Document createEmptyDoc() throws Exception {
        // Returns a document with no root; the caller appends the only element.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }
}
