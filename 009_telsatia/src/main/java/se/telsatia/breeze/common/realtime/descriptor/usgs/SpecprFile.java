/*
 * Loads a SPECPR binary file into memory and turns each usable record into a Reference that holds
 * scaled wavelengths, a data vector, a colour and an information list. The constructor reads the
 * whole file into one ByteBuffer and walks it in fixed-length records. For each data record it
 * follows the irwav pointer to a separate wavelength record, then reads both value arrays through
 * SpecprRecord.readData. A record that fails to parse is skipped, and only the first failure is
 * logged. The finished list is available from getReferences once construction returns.
 */
package se.telsatia.breeze.common.realtime.descriptor.usgs;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.unmixing.Reference;
import se.telsatia.breeze.common.realtime.unmixing.SelectMembersPanel;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;
import se.telsatia.map.common.error.Logg;

public class SpecprFile {

	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private final List<Reference> references = new ArrayList<>();
	/**
	 * Scale factor computed once from the workflow and applied to every record's wavelengths,
	 * while the data values stay unscaled.
	 */
	private final double wf;

	
	public SpecprFile(File file, Workflow wf) {
		this.wf = UsgsMicaFile.calculateWavelengthFactor(wf);

		// read file into bytebuffer
		ByteBuffer buf = readSpecprBuffer(file);
		
		// number of records in file
		int records = (buf.capacity() / SpecprRecord.lengthOfRecord);
		
		// parse records
		boolean error = true; // log errors only once
		// Integer division drops trailing bytes, so a 3100-byte file gives 2 records of 1536
		// bytes.
		for (int i = 0; i < records; i++) {
			try {
				// read first record
				SpecprRecord r1 = new SpecprRecord(buf, i);
				
				// check that record is ok and that wavelengths can be found
				if (r1.data == null || r1.title == null || (r1.irwav * SpecprRecord.lengthOfRecord) >= buf.capacity())
					continue;
				
				// setup parameter vectors
				RtModelParameters.RtModuleSetup setup = new RtModelParameters.RtModuleSetup("Data");
				
				// read wavelengths from separate record
				SpecprRecord w1 = new SpecprRecord(buf, (int) r1.irwav);
				
				// check that wavelength data exists
				if (w1.data == null)
					continue;
				
				// add wavelengths and data
				double[] wavelengths = SpecprRecord.readData(buf, w1);
				setup.add(new RtModelParameters.RtParameterVector("wavelength", MicaEndMemberSetup.scale(wavelengths, this.wf)));
				double[] data = SpecprRecord.readData(buf, r1);
				setup.add(new RtModelParameters.RtParameterVector("vector", data));
    
				// create reference
				Reference ref = new Reference(r1.title);
				ref.setWavelength(setup.getVectorFloat("wavelength"));
				ref.setMatrix(new FloatMatrix(setup.getVectorFloat("vector")));
				// Colour comes from the record index, so skipped records leave gaps in the colour
				// sequence.
				ref.setColor(RtPerfectSpread.generateColor(i), true);
				addRecordInformation(r1, ref.getInformation());
				references.add(ref);
			} catch (Exception e) {
				// The flag is cleared after the first log, so later failing records are dropped
				// silently.
				if (error) {
					Logg.error("Error parsing file: " + file.getAbsolutePath(), e);
					error = false;
				}
			}
		}
	}

	public static void addRecordInformation(SpecprRecord r1, InformationPanel.InformationList l) {
		l.add("Title", r1.title);
		l.add("Record", r1.number);
		l.add("Username", r1.username);
		l.add("Channels", r1.itchan);
		l.add("Measured", sdf.format(MicaEndMemberSetup.getDate(r1.jdateb / 10)));
		l.add("Processed", sdf.format(MicaEndMemberSetup.getDate(r1.jdatea / 10)));
	}

	public static ByteBuffer readSpecprBuffer(File file) {
		try {
			// Any I/O failure is wrapped in an unchecked RuntimeException, which propagates out of
			// the constructor instead of being logged per record.
			ByteBuffer buf = ByteBuffer.allocate((int) file.length());
			try (
					FileInputStream fis = new FileInputStream(file);
					FileChannel channel = fis.getChannel();
			) {
				channel.read(buf);
			}
			return buf;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the internal list itself, so changes by callers affect this object.
	 */
	public List<Reference> getReferences() {
		return references;
	}
	
	public static void main(String[] args) {
		SpecprFile af = new SpecprFile(new File("C:/temp/usgs/s07hyspexvswir3177"), new WorkflowWithoutIO());

		// test
		JFrame f = new JFrame("Test");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		List<Reference> r = af.getReferences();

		// Exits at once when no reference was parsed, instead of showing an empty frame.
		if (r.size()==0)
			System.exit(0);

		f.getContentPane().add(new SelectMembersPanel(null, r, null, null));
		f.setSize(800, 800);
		f.setLocationRelativeTo(null);
		f.setVisible(true);
	}
}
