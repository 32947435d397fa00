/*
 * Reads one raw spectral file and packs it into a single end-member parameter setup, which is
 * exposed as a one-element reference list. All reading happens in the constructor, so the file is
 * read once and later calls only return stored values. The setup holds the band names, one row of
 * data, the name, and the region and constraint fields parsed from the header.
 */
package se.telsatia.breeze.common.realtime.descriptor.usgs;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.raw.RtHdrParser;

public class UsgsHdrFile implements UsgsDescriptor.UsgsFile {
  private final RawFile rawFile;
  private final RawHeader header;
  private final RtHdrParser parser;
  private final UsgsDescriptor.EndMemberReference reference;
  private final RtModelParameters.RtModuleSetup rtMember;

  public UsgsHdrFile(File file) {
    rawFile = new RawFileImpl(file);
    header = rawFile.header();
    parser = header.getParser();

    rtMember = new RtModelParameters.RtModuleSetup("endMember");
    rtMember.add(new RtModelParameters.RtParameterVector("wavelength", header.bandNames().toFloatArray()));

    // Only the first frame is used, and from it only row 0, one value per column, as the spectrum
    // vector. An empty frame list makes get(0) throw.
    Frame frame = rawFile.readFrames().get(0);
    float[] data = new float[frame.columns.value];
    for (int i=0;i<data.length;i++) {
      data[i] = frame.getFrameValue(0, i); 
    }
    
    rtMember.add(new RtModelParameters.RtParameterVector("vector",  data));
    // getName reads the parser field, so the parser must be assigned above this line.
    rtMember.add(new RtModelParameters.RtParameterString("name", getName()));
    rtMember.add(new RtModelParameters.RtParameterScalar("numberOfRegions", parser.getInt("number of regions")));

    // Header positions are 1-based, convert to 0-based indices
    int[] leftPosArray = parser.getIntArray("leftpos");
    // Example: header leftpos values 1 and 12 become indices 0 and 11. The array returned by the
    // parser is decremented in place before it is stored.
    for (int i=0;i<leftPosArray.length;i++) {
      leftPosArray[i]--;
    }
    rtMember.add(new RtModelParameters.RtParameterVector("leftpos", leftPosArray));

    int[] rightPosArray = parser.getIntArray("rightpos");
    for (int i=0;i<rightPosArray.length;i++) {
      rightPosArray[i]--;
    }
    rtMember.add(new RtModelParameters.RtParameterVector("rightpos", rightPosArray));

    rtMember.add(new RtModelParameters.RtParameterVector("rgb", parser.getIntArray("rgb")));

    rtMember.add(new RtModelParameters.RtParameterVector("featureweight", parser.getFloatArray("featureweight")));
    rtMember.add(new RtModelParameters.RtParameterVector("continuumconstraints", parser.getFloatArray("continuumconstraints")));
    rtMember.add(new RtModelParameters.RtParameterVector("fitconstraints", parser.getFloatArray("fitconstraints")));
    rtMember.add(new RtModelParameters.RtParameterVector("depthconstraints", parser.getFloatArray("depthconstraints")));
    rtMember.add(new RtModelParameters.RtParameterVector("weightedfitdepthconstraints", parser.getFloatArray("weightedfitdepthconstraints")));
    
    // Built last so that the reference wraps the setup with every parameter already added.
    reference = new UsgsDescriptor.EndMemberReference(rtMember);
  }

  @Override
  public File getFile() {
    return rawFile.file();
  }

  public String getName() {
    if (parser.contains("name of data")) {
      return parser.get("name of data");
    }
    return FileHelper.getFileName(rawFile.file());
  }

  @Override
  public List<UsgsDescriptor.EndMemberReference> getReferences() {
    // Returns a fixed-size list that holds only the reference built in the constructor.
    return Arrays.asList(reference);
  }
}
