/*
 * Tests the prediction writer against real files in a temporary folder. It checks that both files
 * appear, that the header text matches exactly, and that the raw floats are laid out line by line
 * with each model frame's bands in turn. Each frame stack list has two model frames per line. The
 * header writer is replaced so its timestamp is the fixed string "Test", which makes the header
 * comparable as text. The raw file is read back as little-endian floats and compared with the data
 * placed into each model frame.
 */
package se.telsatia.breeze.backend.measure.writers;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.MatcherAssert.assertThat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.realtime.frame.RtFrameStack;
import se.telsatia.breeze.common.realtime.frame.RtFrameStackList;
import se.telsatia.breeze.common.realtime.frame.RtModelFrame;
import se.telsatia.breeze.common.util.StringFromFile;
import se.telsatia.breeze.common.util.datacreation.FrameStackCreator;
import se.telsatia.breeze.common.util.raw.RawFileHeaderWriter;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.hardware.camera.FakeCamera;
import se.telsatia.breeze.test.MockBreezeTestProperties;
import se.telsatia.breeze.test.SlowTestCategory;
import se.telsatia.breeze.test.stubs.AnalyseWithoutIO;

@Category(SlowTestCategory.class)
public class PredictionRawAndHeaderFileWriterTest extends MockBreezeTestProperties{

	@Rule
	public TemporaryFolder measurementFolder = new TemporaryFolder();
	
	private Measurement measurement;
	private PredictionRawAndHeaderFileWriter writer;
	private FakeCamera cameraDeviceStub;
	
	@Before
	public void setup() {
		// The workflow is rooted in the temporary folder, which the tests rely on for the
		// prediction files to be absent before writing.
		Group group = new Group("Group", new Workflow("Workflow", measurementFolder.getRoot()));
		measurement = new Measurement(group);
		// This anonymous subclass overrides the factory hook so the header's date line reads
		// "Test" instead of a real timestamp.
		writer = new PredictionRawAndHeaderFileWriter(){
			@Override
			protected RawFileHeaderWriter createRawFileHeaderWriter() {
				return new RawFileHeaderWriter(){
					@Override
					protected String getTimestamp() {
						return "Test";
					}
				};
			}
		};
		cameraDeviceStub = new FakeCamera();
	}
	
	@Test
	public void shouldWriteResultAndResultHeaderFileToDisk() {
		RtFrameStackList frameStackList = createFrameStackListWith2ModelFramesWith2Bands(
				new AnalyseWithoutIO(), new AnalyseWithoutIO(), 
				Arrays.asList("band1","band2"), 
				Arrays.asList("2band1","2band2"), 
				10, new PixelWidth(10));
		
		assertThat("measurement does not have result raw file before write", measurement.getPredictionRawFile().exists(), equalTo(false));
		assertThat("measurement does not have result header file before write", measurement.getPredictionHdrFile().exists(), equalTo(false));
		
		writer.writeRawFileAndHeader(measurement.getPredictionRawFile(), measurement.getPredictionHdrFile(), frameStackList);
		
		assertThat("measurement has result raw file after write", measurement.getPredictionRawFile().exists());
		assertThat("measurement has result header file after write", measurement.getPredictionHdrFile().exists());
	}
	
	@Test
	public void shouldWriteCorrectResultHeaderFile() {
		RtFrameStackList frameStackList = createFrameStackListWith2ModelFramesWith2Bands(
				new AnalyseWithoutIO(), new AnalyseWithoutIO(), 
				Arrays.asList("band1","band2"), 
				Arrays.asList("2band1","2band2"), 
				10, new PixelWidth(10));
		
		writer.writeRawFileAndHeader(measurement.getPredictionRawFile(), measurement.getPredictionHdrFile(), frameStackList);
		
		// Ten lines of width ten give samples and lines of 10. Two model frames of two bands each
		// give bands = 4. The wavelength list joins both frames' names in the order the frames
		// were added. Carriage returns are stripped so the comparison does not depend on line
		// endings.
		assertThat(new StringFromFile(measurement.getPredictionHdrFile()).trimmed().replace("\r",""),
				equalTo("ENVI\ndescription = {}\nfile type = ENVI\ndate = Test\n\ninterleave = BIL\nsamples = 10\nlines   = 10\nbands   = 4\nheader offset = 0\ndata type = 4\nbyte order = 0\n\nx start = 0\ny start = 0\nWavelength = { band1, band2, 2band1, 2band2 }"));
	}
	
	
	@Test
	public void shouldWriteCorrectResultRawFile() throws IOException {
		AnalyseWithoutIO analyse, analyse2;
        // Two lines of three pixels each: every model frame holds 2 bands × 3 pixels = 6 floats
        // per line.
        RtFrameStackList frameStackList = createFrameStackListWith2ModelFramesWith2Bands( 
        			analyse = new AnalyseWithoutIO(), analyse2 = new AnalyseWithoutIO(), 
        			Arrays.asList("band1","band2"), 
        			Arrays.asList("2band1","2band2"), 
        			2, new PixelWidth(3));
        
        
		/**
		 *  Model frame data per line, indexed as (band, x)
		 */
		float[][] frameData_1_1 = new float[][]{{1,2,3},
			  		   				 			{5,6,7}};
		
		float[][] frameData_1_2 = new float[][]{{3,2,3},
			  		   				 			{5,6,7}};
			  		   
		float[][] frameData_2_1 = new float[][]{{5,2,3},
			  		   				 			{5,5,7}};
		
		float[][] frameData_2_2 = new float[][]{{3,2,3},
			  		   				 			{5,2,9}};
		
		// The stack index picks the line, and the uid picks which model frame in that stack
		// receives the data.
		setModelFrameData(frameStackList.getFrameStack(0).getModelFrame(analyse.getUid()), frameData_1_1);
		setModelFrameData(frameStackList.getFrameStack(1).getModelFrame(analyse.getUid()), frameData_1_2);
		setModelFrameData(frameStackList.getFrameStack(0).getModelFrame(analyse2.getUid()), frameData_2_1);
		setModelFrameData(frameStackList.getFrameStack(1).getModelFrame(analyse2.getUid()), frameData_2_2);
        
        cameraDeviceStub.width = new PixelWidth(3);
        writer.writeRawFileAndHeader(measurement.getPredictionRawFile(), measurement.getPredictionHdrFile(), frameStackList);
		
		float[] buffer = readFileAsFloatArray(measurement.getPredictionRawFile());
		int index = 0;
		assertArrayMatchesData(buffer, index, frameData_1_1);
		assertArrayMatchesData(buffer, index+=6, frameData_2_1);
		assertArrayMatchesData(buffer, index+=6, frameData_1_2);
		assertArrayMatchesData(buffer, index+=6, frameData_2_2);
	}
	
	/**
	 * Builds one stack per line. Each stack has an empty raw-ref frame and an empty abs frame with
	 * 10 bands, named from the first band list. One model frame per analysis is then added, first
	 * then second, and that order fixes the band order in the output.
	 */
	private RtFrameStackList createFrameStackListWith2ModelFramesWith2Bands(Analyse analyse, Analyse analyse2, List<String> bands, List<String> bands2, int lines, PixelWidth width) {
		RtFrameStackList.Builder builder = new RtFrameStackList.Builder();
		for ( int i = 0; i < lines; i++) {
            RtModelFrame rtModelFrame1 = new RtModelFrame(analyse.getUid(), bands, width, 1);
            RtModelFrame rtModelFrame2 = new RtModelFrame(analyse2.getUid(), bands2, width, 1);
            RtFrameStack frameStack = FrameStackCreator.frameStackWith_EmptyRawRefAndAbsFrame_NoModelFrames(new BandCount(10), width, new BandNames(bands));
            frameStack.addModelFrame(rtModelFrame1);
            frameStack.addModelFrame(rtModelFrame2);
            builder.addFrame(frameStack);
        }
		return builder.build();
	}

	/**
	 * Copies a band-by-x array into the frame. The inner bound is taken from the first row, so
	 * every row must be at least that long.
	 */
	private void setModelFrameData(RtFrame frame, float[][] data) {
		for (int bands = 0; bands < data.length; bands++ ) {
			for (int xPixels = 0; xPixels < data[0].length; xPixels++ ) {
				frame.setFrameValue(bands, xPixels, data[bands][xPixels]);
			}
		}
	}
	
	/**
	 * Four bytes make one float, decoded little-endian. The integer division drops any trailing
	 * bytes beyond a multiple of four.
	 */
	private float[] readFileAsFloatArray(File results) throws IOException {
		byte[] byteArray = IOUtils.toByteArray(new FileInputStream(results));
		FloatBuffer buffer = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
		float[] floatArray = new float[byteArray.length/4];
		buffer.get(floatArray);
		return floatArray;
	}

	/**
	 * Walks the expected rows in order and compares consecutive buffer values starting at the
	 * offset. Each row of data must therefore sit directly after the previous one in the file.
	 */
	private  void assertArrayMatchesData(float[] buffer, int offset, float[][] data) {
		int index = offset;
		for (float[] array : data) {
			for (int i = 0; i < data[0].length; i++) {
				assertThat("buffer value equals expected data value", buffer[index++], equalTo(array[i]));
			}
		}
	}
}
