/*
 * Races a thread that keeps rewriting one EntryData's XML attributes against the main thread,
 * which builds EntryData from another element and reads its formatted created date. Every read
 * that differs from the stored date is counted, and the test requires the count to be zero.
 */
package se.telsatia.breeze.entry;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Entries load on a worker thread while the event thread saves others: the loaded created date
 * must be the stored one.
 */
public class EntryDataDatesTest {

    /**
     * Builds a detached workflow element with a fixed id and the given created date in compact
     * form, which the reader returns as yyyy-MM-dd HH:mm:ss.
     */
    private static Element root(String createdDate) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("workflow");
        root.setAttribute("id", "78251610");
        root.setAttribute("createddate", createdDate);
        return root;
    }

    @Test
    public void createdDateReadWhileAnotherEntryIsSaved() throws Exception {
        Element stored = root("20261212234712");
        Element saved = root("20261213000729");
        EntryData savedEntry = new EntryData(saved, "Group");
        AtomicInteger wrong = new AtomicInteger();
        // The saver writes a different date throughout. If saving and parsing shared
        // date-formatting state, the reader could return the saver's date.
        Thread saver = new Thread(() -> {
            for (int i = 0; i < 20000; i++) {
                savedEntry.writeXmlAttributes(saved, "Group");
            }
        });
        saver.start();
        for (int i = 0; i < 20000; i++) {
            // Each iteration parses a fresh entry. A wrong read is counted instead of failing at
            // once, so the loop keeps overlapping with the saver.
            if (!new EntryData(stored, "Sorter").getViewCreatedDate().equals("2026-12-12 23:47:12")) {
                wrong.incrementAndGet();
            }
        }
        // The assertion waits until the saver's loop has finished.
        saver.join();
        assertEquals(0, wrong.get());
    }
}
