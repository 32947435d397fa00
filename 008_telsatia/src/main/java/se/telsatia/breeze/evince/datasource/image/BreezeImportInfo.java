/*
 * Imports a Breeze measurement folder, or a file inside one, as image data. createImportPanel
 * loads the Measurement from that folder and stores it in the measurement field. It also swaps the
 * chosen file for the measurement's .raw file. finishImport and setCalibrationProperties then read
 * that field, so they must run after a panel has been created, and cleanUpChild clears it.
 * finishImport turns the parent group's category factors into category modifications and marks the
 * pixels covered by each sample's path. The preview methods independently build an HTML summary of
 * a folder and pick an image for it.
 */
package se.telsatia.breeze.evince.datasource.image;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.category.CategoryList;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.measurement.metadata.MetaDataProperties;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.pp.wizard.importdata.PPImportDataHelper;
import se.telsatia.map.common.HtmlBuilder;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.dataimport.image.sac.SacXMLImageImportInfo;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.AbstractModel;

public class BreezeImportInfo extends AbstractImportInfo {
	/**
	 * Set by createImportPanel and dereferenced without a null check in finishImport and
	 * setCalibrationProperties, so neither may run before a panel exists or after cleanUpChild.
	 */
	private Measurement measurement;
	/**
	 * Read through supportCalibration; createImportPanel sets it to true again each time a panel
	 * is built.
	 */
	private boolean supportcalibration = true;
	private final boolean ismultilayer = true;

	/**
	 * A folder passes only when it is not a Specim folder and the helper recognizes it as a Breeze
	 * or legacy measurement folder. A plain file passes only if the base class accepts it.
	 */
	public boolean accepts(File f) {
		if (f.isDirectory()) {
			if (SacXMLImageImportInfo.isSpecimFolder(f)) {
				return false;
			} else {
				// Accept only Breeze or legacy measurement folders.
				return PPImportDataHelper.isBreezeOrLegacyFolder(f);
			}
		} else {
			// The comparison ignores case, so MANIFEST.XML is refused as well.
			if (f.getName().equalsIgnoreCase("manifest.xml")) {
				// Skip manifest files.
				return false;
			}
			return super.accepts(f);
		}
	}

	/**
	 * Only the first data set in the case and its first matrix are used; with no data sets,
	 * control goes straight to the base class. Any exception while building categories is logged
	 * and reported, and the base finishImport still runs.
	 */
	public String finishImport(ProgressManager pm, Project_GUI ui, Case c, AbstractModel currentModel) {
		Object[] ds = c.listDataSet();
		if (ds.length > 0) {
			DataSet dataSet = (DataSet) ds[0];
			AbstractDataMatrix xMatrix = dataSet.getMatrix(0);
			// findAndSet asks this fold matrix for the row index of each pixel, passing the row
			// (y) first and the column (x) second.
			FoldMatrix foldMatrix = new FoldMatrix(xMatrix);
			// Keyed by factor name, so that findAndSet can find the category created here for each
			// factor of the same list.
			HashMap<String, Category> categoryMap = new HashMap<String, Category>();
			try {
				for (CategoryFactor factor : measurement.getParent().getCategoryFactors()) {
					// One "Category" modification on "obs" is created per category factor and
					// named after it.
					Category category = (Category) dataSet.createModification(pm, "obs", "Category");
					final String name = factor.getName();
					category.setName(name);
					categoryMap.put(name, category);
					for (CatClass catClass : factor) {
						// Classes named "-" are skipped; for every other class, updateClasses is
						// called once on the category.
						if (catClass.getName().equals("-")) {
							continue;
						}
						category.updateClasses();
					}
				}
				for (BasicSample sample : measurement.getChildList()) {
					setClasses(sample, foldMatrix, measurement.getParent().getCategoryFactors(), categoryMap);
				}
			} catch (Exception e) {
				ErrorHandler.logAndReportException(e);
			}
		}
		return super.finishImport(pm, ui, c, currentModel);
	}

	public String getDescription() {
		return "Breeze xml file (*.xml)";
	}

	public String[] getExt() {
		return new String[]{"xml"};
	}

	/**
	 * Properties are added only when calibration is supported and both reference files exist. The
	 * white reference becomes file1 at percentage 100 and the dark reference file2 at percentage
	 * 0. The four remaining keys are added only when absent, so existing values survive even when
	 * force is true.
	 */
	public void setCalibrationProperties(Properties p, boolean force) {
		List<File> referenceImages = getWhiteAndDarkReferenceFiles(measurement);
		if (supportCalibration() && referenceImages.size() == 2 && referenceImages.get(0).exists()
				&& referenceImages.get(1).exists()) {
			addPropertiesForReference(p, force, referenceImages.get(0), 100, 1);
			addPropertiesForReference(p, force, referenceImages.get(1), 0, 2);
			ScriptHelper.addIfNotExist(p, "apply", "unitconversion");
			ScriptHelper.addIfNotExist(p, "nrimages", "2");
			ScriptHelper.addIfNotExist(p, "convertto", "absorbance");
			ScriptHelper.addIfNotExist(p, "type", "line");
		}
	}

	/**
	 * The order is white then dark, which the index-based use in setCalibrationProperties relies
	 * on. If either lookup throws, the empty list fails the size check there and calibration is
	 * skipped.
	 */
	private List<File> getWhiteAndDarkReferenceFiles(Measurement measurement) {
		File folder = measurement.getFolder();
		try {
			return Arrays.asList(Measurement.getNewOrLegacyFile(folder, "whiteref_", ".raw"),
					Measurement.getNewOrLegacyFile(folder, "darkref_", ".raw"));
		} catch (Exception e) {
			return new ArrayList<File>();
		}
	}

	/**
	 * With force false, a key already in p is kept; for example, nr 2 writes only the missing keys
	 * among file2 and percentage2.
	 */
	private void addPropertiesForReference(Properties p, boolean force, File file, int percentage, int nr) {
		if (force || !ScriptHelper.hasKey(p, "file" + nr)) {
			p.put("file" + nr, file.getAbsolutePath());
		}

		if (force || !ScriptHelper.hasKey(p, "percentage" + nr)) {
			p.put("percentage" + nr, String.valueOf(percentage));
		}
	}

	public boolean supportCalibration() {
		return supportcalibration;
	}

	public boolean supportDataSource() {
		return true;
	}

	public String toString() {
		return "Breeze";
	}

	protected void cleanUpChild() {
		super.cleanUpChild();
		measurement = null;
	}

	protected AbstractImportPanel createImportPanel(ProgressManager progressManager, ImportInterface importInterface)
			throws Exception {
		return createImportPanel(null, importInterface, null);
	}

	/**
	 * The measurement is loaded from the chosen folder, or from the parent folder of a chosen
	 * file. The .raw file is then written into slot 0 of the array returned by getFiles(). Any
	 * failure is rethrown as an unchecked RuntimeException.
	 */
	protected AbstractImportPanel createImportPanel(ProgressManager progressManager, ImportInterface importInterface, Properties p) {
		try {
			File filename = importInterface.getFiles()[0];
			measurement = getMeasurement(filename);
			importInterface.getFiles()[0] = getMeasurementRawFile(filename);
			this.supportcalibration = true;
			return new BreezeImportPanel(importInterface, measurement);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A folder is searched as is; for a file, its parent folder is searched, with an empty prefix
	 * and the ".raw" suffix.
	 */
	private File getMeasurementRawFile(final File filename) {
		File directory;
		if (filename.isDirectory()) {
			directory = filename;
		} else {
			directory = filename.getParentFile();
		}
		return Measurement.getNewOrLegacyFile(directory, "", ".raw");
	}

	private Measurement getMeasurement(File filename) {
		if (filename.isDirectory())
			return Measurement.createStandaloneMeasurement(filename);
		else
			return Measurement.createStandaloneMeasurement(filename.getParentFile());
	}

	public boolean isMultiLayer() {
		return ismultilayer;
	}

	/**
	 * Tests every integer grid point from the bounds' minimum up to, but not including, the
	 * maximum. For each point inside the path, it stores the fold matrix index plus one as a
	 * Double. For example, x bounds 2.0 to 4.0 test x = 2.0 and 3.0 only. When no point falls
	 * inside, no category is touched.
	 */
	private void findAndSet(BasicSample sample, FoldMatrix foldMatrix, CategoryList list,
							HashMap<String, Category> categoryMap) {
		// The unchecked cast requires every sample in the tree to be a Sample; the null check
		// below only covers a null argument.
		Sample baSample = (Sample) sample;
		List<Integer> restult = new ArrayList<Integer>();
		if (baSample != null && baSample.getPath().getOrCreateGeneralPath() != null) {
			Rectangle2D bounds = baSample.getPath().getOrCreateGeneralPath().getBounds2D();
			for (double x = bounds.getMinX(); x < bounds.getMaxX(); x++) {
				for (double y = bounds.getMinY(); y < bounds.getMaxY(); y++) {
					if (baSample.getPath().getOrCreateGeneralPath().contains(x, y)) {
						restult.add(foldMatrix.getIndex((int) y, (int) x) + 1);
					}
				}
			}
		}

		Double[] arrayToSet = new Double[restult.size()];

		for (int i = 0; i < restult.size(); i++) {
			arrayToSet[i] = new Double(restult.get(i));
		}

		if (arrayToSet.length > 0) {
			for (CategoryFactor f : list) {
				// categoryMap must hold an entry for every factor name in the list, which
				// finishImport ensures by building both from the same category factors; the class
				// set is the one the factor gives for this sample.
				categoryMap.get(f.getName()).getInnerColumn().setClass(arrayToSet,
						f.getClass(baSample).getName(), false);
			}
		}
	}

	/**
	 * Walks the sample tree depth first, handling each sample before its children.
	 */
	private void setClasses(BasicSample sample, FoldMatrix foldMatrix, CategoryList list,
							HashMap<String, Category> categoryMap) {
		findAndSet(sample, foldMatrix, list, categoryMap);
		for (BasicSample c : sample.getChildList()) {
			setClasses(c, foldMatrix, list, categoryMap);
		}
	}

	public boolean isBreezeImport() {
		return true;
	}

	/**
	 * Builds the folder name in bold, then the primary sample identifier in parentheses when
	 * present, then a single table of sample rows followed by metadata rows. A null measurement
	 * yields an empty string, and any exception yields its message text instead of HTML.
	 */
	public String getPreviewDescription(File measurementFolder) {
		try {
			Measurement measurement = getMeasurement(measurementFolder);
			if (measurement == null) {
				return "";
			}
			HtmlBuilder b = new HtmlBuilder();
			b.addBold(FileHelper.getFileName(measurementFolder));
			String id = measurement.getPrimarySampleIdentifier();
			if (id != null) {
				b.add(" (" + id + ")");
			}
			b.addBreak();
			b.startTable();
			b.add(printSampleList(measurement));
			b.add(printMetadataList(measurement));
			b.endTable();
			return b.toString();
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	public File getPreviewFile(File measurementFolder) {
		return getImageFile(measurementFolder);
	}

	/**
	 * Checks, in order, a thumbnail inside the folder, then name_raw.png and name.png in the
	 * parent folder. Otherwise it returns the name.jpg path without checking that it exists. For
	 * folder m1 under data with no thumbnail, the candidates are data/m1_raw.png, data/m1.png and
	 * data/m1.jpg.
	 */
	public static File getImageFile(File measurementFolder) {
		if (measurementFolder.isDirectory()) {
			File thumbImageFile = Group.getThumbnailInFolder(measurementFolder);
			if (thumbImageFile != null)
				return thumbImageFile;
		}
		File parentFolder = measurementFolder.getParentFile();
		String name = FileHelper.getFileName(measurementFolder);
		File file = new File(parentFolder, name + "_raw.png");
		if (file.exists()) {
			return file;
		}
		file = new File(parentFolder, name + ".png");
		if (file.exists()) {
			return file;
		}
		return new File(parentFolder, name + ".jpg");
	}

	/**
	 * Errors are printed to standard error and give a null result rather than propagating.
	 */
	public File getPreviewDataFile(File measurementFolder) {
		try {
			return getMeasurementRawFile(measurementFolder);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return null;
		}
	}

	/**
	 * Produces table rows only; with no keys it returns an empty string, so no "Metadata:" heading
	 * is written.
	 */
	private String printMetadataList(Measurement measurement) {
		StringBuilder buffer = new StringBuilder();
		MetaDataProperties metaData = measurement.getMetaProperties();
		List<String> keys = metaData.getSortedKeys();
		if (keys.size() > 0) {
			buffer.append("<tr><td colspan=\"3\"><font size=\"3\"><b>");
			buffer.append("Metadata:");
			buffer.append("</b></font></td></tr>");
			for (String key : keys) {
				String metavalue = metaData.getMetaValue(key);
				buffer.append("<tr><td width=\"10px\"></td>");
				buffer.append("<td><font size=\"3\">");
				buffer.append(key);
				buffer.append(" </font></td><td><font size=\"3\">");
				// A value under the key "time" (any case) is parsed in the compact yyyyMMddHHmmss
				// form and reprinted with dashes and colons. If parsing fails, the raw value is
				// shown unchanged.
				if (key != null && key.equalsIgnoreCase("time")) {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
					try {
						Date date = formatter.parse(metavalue);
						SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						buffer.append(formatter2.format(date));
					} catch (ParseException e) {
						buffer.append(metavalue);
					}
				} else {
					buffer.append(metavalue);
				}
				buffer.append("</font></td></tr>");
			}
		}
		return buffer.toString();
	}

	private String printSampleList(Measurement measurement) {
		StringBuffer buffer = new StringBuffer();
		for (BasicSample sample : measurement.getChildList()) {
			printSample(sample, buffer);
		}
		return buffer.toString();
	}

	/**
	 * Each sample gets a bold heading row. Its property and category factor rows follow, taken
	 * from the parent group when there is one. Child samples come after it recursively, so nested
	 * samples follow their parent in the table.
	 */
	private void printSample(BasicSample sample, StringBuffer buffer) {
		buffer.append("<tr><td colspan=\"3\"><font size=\"3\"><b>");
		buffer.append("Sample: " + sample.toString());
		buffer.append("</b></font></td></tr>");
		Group group = ((Sample) sample).measurement().getParent();
		if (group != null) {
			buffer.append(printVariableList(sample, "Variables", group.getPropertyFactors().getList()));
			buffer.append(printVariableList(sample, "Categories", group.getCategoryFactors().getList()));
		}
		for (BasicSample s : sample.getChildList()) {
			printSample(s, buffer);
		}
	}

	/**
	 * An empty list gives an empty string and no label row. Otherwise each Factor gives one row
	 * with its name and its string value for this sample.
	 */
	private String printVariableList(BasicSample sample, String label, List list) {
		StringBuilder buffer = new StringBuilder();
		if (list.size() > 0) {
			buffer.append("<tr><td colspan=\"3\"><font size=\"3\"><b>");
			buffer.append(label + ":");
			buffer.append("</b></font></td></tr>");
			Iterator i = list.iterator();
			while (i.hasNext()) {
				Factor v = (Factor) i.next();
				buffer.append("<tr><td width=\"10px\"></td>");
				buffer.append("<td><font size=\"3\">");
				buffer.append(v.getName());
				buffer.append(" </font></td><td><font size=\"3\">");
				buffer.append(v.getStringValue(sample));
				buffer.append("</font></td></tr>");
			}
		}
		return buffer.toString();
	}
}
