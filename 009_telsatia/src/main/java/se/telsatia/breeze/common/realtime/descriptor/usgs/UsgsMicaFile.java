/*
 * Loads a mica command file and exposes each reference it lists as an end member that is parsed
 * lazily. The constructor parses the command file and fixes a wavelength factor. getReferences
 * wraps every reference in an EndMemberReference, and the first getter call on one of those runs
 * parse. parse combines the command file, one spectral-library buffer and an optional color map.
 * The buffer and the color map are read on first use and kept in this object, so the references of
 * one instance share them once read.
 */
package se.telsatia.breeze.common.realtime.descriptor.usgs;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javax.swing.JFrame;

import lombok.Getter;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.realtime.unmixing.Reference;
import se.telsatia.breeze.common.realtime.unmixing.SelectMembersPanel;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.map.common.error.ErrorHandler;

public class UsgsMicaFile {
	@Getter private final File sourceFile;
	/**
	 * The color-map path exactly as the command file names it, with backslashes turned into the
	 * local separator; unlike readDnColors, nothing here checks that it exists or searches
	 * elsewhere.
	 */
	@Getter private final File dnColorsFile;
	private final MicaCommandFile mcf;
	private double wf;
	private ByteBuffer specprBuffer;

	private DnColors dnColors;

	public UsgsMicaFile(File file, Workflow workflow) {
		this.sourceFile = file;
		try {
			List<String> lines = Files.readAllLines(sourceFile.toPath());

			mcf = new MicaCommandFile(lines);
			dnColorsFile = new File(Optional.ofNullable(mcf.fileDnColors).orElse("").replace('\\', File.separatorChar));

			// Rejected here so that getSpecprFile and getOrReadSpecprBuffer, which call getFirst
			// on the reference list, can rely on a first entry.
			if (mcf.references.isEmpty()) {
				throw new ErrorHandler.InformationMessageException("No references in command file");
			}
			wf = calculateWavelengthFactor(workflow);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns 1 when the workflow's first band value is below 10 and 1000 otherwise, including
	 * when there is no workflow or no band values. For example, a first band of 0.45 gives 1 and
	 * one of 450 gives 1000; later bands are not inspected.
	 */
	public static double calculateWavelengthFactor(Workflow workflow) {
		// HEURISTICS: Assume all values <10 are micrometers. Likely all values are
		// the same but this is the best we can do.
		if (workflow != null) {
			float[] bandValues = workflow.getBandValues();
			if (bandValues != null && bandValues[0] < 10) {
				return 1;
			}
		}
		return 1000;
	}

	public MicaEndMemberSetup parse(EndMemberReference emr, MicaCommandFile.MicaReference reference) {
		try {
			return new MicaEndMemberSetup(mcf, emr, reference, getOrReadSpecprBuffer(), getOrReadDnColors(), wf);
		} catch (Exception e) {
			// Any failure, including a spectral file that cannot be found, is rethrown with its
			// message appended to the text shown to the user.
			throw new RuntimeException("Error parsing usgs mica file\n\nReason: " + e.getMessage(), e);
		}
	}

	/**
	 * Uses the first reference's file only; if that path does not exist, it takes the same file
	 * name in the command file's directory and returns that candidate even when it is missing too.
	 */
	public File getSpecprFile() {
		File specprFile = Path.of(mcf.references.getFirst().file.replace('\\', File.separatorChar)).toFile();
		if (!specprFile.exists()) {
			specprFile = new File(sourceFile.getParentFile(), specprFile.getName());
		}
		return specprFile;
	}

	private ByteBuffer getOrReadSpecprBuffer() throws IOException {
		if (specprBuffer == null) {
			MicaCommandFile.MicaReference micaRef = mcf.references.getFirst();
			File source = getSpecprFile();
			if (!source.exists()) {
				throw new ErrorHandler.InformationMessageException("Cannot locate specpr file at " + micaRef.file + " or " + source);
			}
			// Sized to the whole file length cast to int, so the library must fit in one heap
			// array.
			specprBuffer = ByteBuffer.allocate((int) source.length());
			try (FileInputStream in = new FileInputStream(source); FileChannel channel = in.getChannel();) {
				channel.read(specprBuffer);
			}
		}
		return specprBuffer;
	}

	/**
	 * A null result is not cached, so when no color file is found the search in readDnColors runs
	 * again on every parse.
	 */
	private DnColors getOrReadDnColors() {
		if (dnColors == null) {
			dnColors = readDnColors(sourceFile, mcf.fileDnColors);
		}
		return dnColors;
	}

	/**
	 * Reads a color mapping file
	 *
	 * @param sourceFile source MCF file
	 * @param fileDnColors full path to the dncolors file referenced in the source, may be null
	 * @return a DnColors map, null if neither the referenced file nor a fallback file
	 *         next to the source file exists.
	 */
	public static DnColors readDnColors(File sourceFile, String fileDnColors) {
		// Candidates are tried in this order: the referenced path, the same name beside the source
		// file, the source base name with the referenced extension, then the base name with clr
		// and then txt. For sample.mcf and anything.cmap, step three looks for sample.cmap.
		File dnColorsFile = null;

		// First check if the specified path is correct.
		if (fileDnColors != null) {
			dnColorsFile = new File(fileDnColors.replace('\\', File.separatorChar));

			if (!dnColorsFile.exists()) {
				// If not, check if that file exists in the same directory.
				dnColorsFile = new File(sourceFile.getParentFile(), dnColorsFile.getName());
			}

			if (!dnColorsFile.exists()) {
				// If not, use the same name as before but the extension from the color mapping file.
				String baseName = FileHelper.getFileName(sourceFile);
				String extension = FileHelper.getFileExtension(dnColorsFile);
				dnColorsFile = new File(sourceFile.getParentFile(), baseName + "." + extension);
			}
		}

		if (dnColorsFile == null || !dnColorsFile.exists()) {
			String baseName = FileHelper.getFileName(sourceFile);
			for (String ext : new String[] { "clr", "txt" }) {
				File f = new File(sourceFile.getParentFile(), baseName + "." + ext);
				if (f.exists()) {
					dnColorsFile = f;
					break;
				}
			}
		}

		if (dnColorsFile != null && dnColorsFile.exists()) {
			return new DnColors(dnColorsFile);
		}
		return null;
	}

	public static class DnColors extends HashMap<String, Color> {
		@Getter private final File file;

		public DnColors(File file) {
			this.file = file;
			try {
				for (String line : Files.readAllLines(file.toPath())) {
					// Splits on runs of spaces and keeps only lines with exactly five fields: "12
					// x 300 -4 128" maps key 12 to RGB 255, 0, 128 after clamping. A leading space
					// adds an empty first field, giving six fields, so that line is skipped.
					String[] segs = line.split(" +");
					if (segs.length == 5) {
						put(segs[0], new Color(toColor(segs[2]), toColor(segs[3]), toColor(segs[4])));
					}
				}
			} catch (IOException err) {
				err.printStackTrace();
				// Slightly naughty, we allow empty values if error reading file.
			}
		}

		private static int toColor(String in) {
			int val = RtDataFormat.toNumberInt(in);
			if (val < 0) {
				return 0;
			} else if (val > 255) {
				return 255;
			}
			return val;
		}
	}

	/**
	 * Builds new wrappers on every call, so parse caches are not shared between calls; each
	 * wrapper's index seeds its generated fallback color.
	 */
	public List<EndMemberReference> getReferences() {
		List<EndMemberReference> out = new ArrayList<>();

		for (int i = 0; i < mcf.references.size(); ++i) {
			out.add(new EndMemberReference(this, mcf.references.get(i), i));
		}
		return out;

	}

	public static class EndMemberReference extends Reference {
		private final UsgsMicaFile m;
		private final MicaCommandFile.MicaReference reference;
		private final int index;
		private MicaEndMemberSetup endMember;

		public EndMemberReference(UsgsMicaFile m, MicaCommandFile.MicaReference reference, int index) {
			super(reference.name);
			this.m = m;
			this.reference = reference;
			this.index = index;
		}

		@Override
		public float[] getWavelength() {
			getOrParseEndMember();
			return super.getWavelength();
		}

		@Override
		public FloatMatrix getMatrix() {
			getOrParseEndMember();
			return super.getMatrix();
		}

		@Override
		public Color getColor() {
			getOrParseEndMember();
			return super.getColor();
		}

		@Override
		public CatClass getCatClass() {
			getOrParseEndMember();
			return super.getCatClass();
		}

		@Override
		public InformationPanel.InformationList getInformation() {
			return getOrParseEndMember().getInformation();
		}

		/**
		 * Parses once and copies the wavelength and vector parameters into the inherited fields;
		 * later calls return the cached setup.
		 */
		public MicaEndMemberSetup getOrParseEndMember() {
			if (endMember == null) {
				endMember = m.parse(this, reference);
				wavelength = endMember.getVectorFloat("wavelength");
				matrix = new FloatMatrix(endMember.getVectorFloat("vector"));

				// A custom color is kept. Otherwise the rgb triple from the command file is used,
				// and a reference without one gets a color generated from its list position.
				if (!isCustomColor()) {
					if (endMember.hasParameter("rgb")) {
						int[] rgb = endMember.getVectorInt("rgb");
						setColor(new Color(rgb[0], rgb[1], rgb[2]), true);
					} else {
						setColor(RtPerfectSpread.generateColor(index), true);
					}
				}
			}
			return endMember;
		}
	}

	/**
	 * Demo that loads a command file without a workflow, so the wavelength factor is 1000, and
	 * shows its references in a selection panel.
	 */
	public static void main(String[] args) {
		UsgsMicaFile m = new UsgsMicaFile(new File("C:\\temp\\usgs\\mica_cmds_group2_hymap2007.mcf"), null);
		JFrame window = new JFrame("Test");
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		List<EndMemberReference> endMembers = m.getReferences();
		if (endMembers.size() == 0) {
			System.exit(0);
		}

		SelectMembersPanel selectPanel = new SelectMembersPanel(null,
				endMembers, null, null);
		window.getContentPane().add(selectPanel);
		window.setSize(800, 800);
		window.setLocationRelativeTo(null);
		window.setVisible(true);
	}

}
