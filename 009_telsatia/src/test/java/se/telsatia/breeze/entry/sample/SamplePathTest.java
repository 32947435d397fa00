/*
 * Parses a sample element whose average child holds a profile as text, and checks a value in the
 * frame that SamplePath builds from it.
 */
package se.telsatia.breeze.entry.sample;

import static org.junit.Assert.assertEquals;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.telsatia.breeze.common.realtime.frame.RtFrame;

public class SamplePathTest {

    @Test
    public void averageProfileFrameFromStoredText() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element sample = doc.createElement("sample");
        Element average = doc.createElement("average");
        // A bracketed header followed by three comma-separated values. The assertion expects the
        // second value, 1.5, at frame position (1, 0).
        average.setTextContent("[1,3]0.5,1.5,2.5");
        sample.appendChild(average);
        SamplePath path = new SamplePath();
        path.parse(sample);

        RtFrame frame = path.getAverageProfileFrame();
        assertEquals(1.5f, frame.getFrameValue(1, 0), 0f);
    }
}
