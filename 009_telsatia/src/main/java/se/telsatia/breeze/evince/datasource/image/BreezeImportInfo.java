/*
 * Lets the importer open Breeze measurement folders and label the imported image by sample
 * categories. createImportPanel builds a standalone Measurement from the chosen folder, or from
 * the chosen file's parent folder. It stores that measurement in a field, puts the measurement's
 * raw file in the first input slot and passes both to BreezeImportPanel. finishImport and
 * setCalibrationProperties read the stored measurement, so they depend on createImportPanel having
 * run first. The preview methods build their own measurement and emit HTML table rows for samples,
 * factors and metadata.
 */
package se.telsatia.breeze.evince.datasource.image;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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

	private Measurement measurement;
	/**
	 * Read through supportCalibration in setCalibrationProperties; createImportPanel sets it back
	 * to true.
	 */
	private boolean supportcalibration = true;
	private final boolean ismultilayer = true;

	@Override
	public boolean accepts(File file) {
		// A folder is accepted only if it is a Breeze or legacy folder and fails the
		// SacXMLImageImportInfo folder test. That test runs first, so a folder matching both is
		// rejected.
		if (file.isDirectory()) {
			if (SacXMLImageImportInfo.isSpecimFolder(file)) {
				return false;
			}
			if (PPImportDataHelper.isBreezeOrLegacyFolder(file)) {
				return true;
			}
			return false;
		}
		String filename = file.getName();
		// manifest.xml is refused even though it has the xml extension; other plain files are left
		// to the superclass.
		if (filename.equalsIgnoreCase("manifest.xml")) {
			return false;
		}
		return super.accepts(file);
	}

	@Override
	public String finishImport(ProgressManager progress, Project_GUI gui, Case acase, AbstractModel dataSource) {
		AbstractDataMatrix listDataSet;
		Object[] dataSets = acase.listDataSet();
		// Only matrix 0 of the first data set is labelled; with no data set, only the superclass
		// step runs.
		if (dataSets.length > 0) {
			DataSet ds = ((DataSet) dataSets[0]);
			listDataSet = ds.getMatrix(0);
			// findAndSet asks this fold matrix for the index of each pixel, passed as (y, x).
			FoldMatrix fold = new FoldMatrix(listDataSet);
			HashMap<String, Category> cats = new HashMap<String, Category>();
			try {
				// One Category modification is created per category factor of the group and stored
				// in cats by name. If two factors share a name, the later one replaces the earlier
				// one in the map.
				for (CategoryFactor categoryFactor : measurement.getParent().getCategoryFactors()) {
					Category category = (Category)ds.createModification(progress, "obs", "Category");
					String name = categoryFactor.getName();
					category.setName(name);
					cats.put(name, category);
					// updateClasses runs once for each class of the factor except the one named
					// "-".
					for (CatClass cls : categoryFactor) {
						if (cls.getName().equals("-")) {
							continue;
						}
						category.updateClasses();
					}
				}
				// Labelling starts at the measurement's children, not at the measurement itself.
				// Any exception is logged and reported, and the import still finishes through the
				// superclass.
				for (BasicSample background : measurement.getChildList()) {
					setClasses(background, fold, measurement.getParent().getCategoryFactors(), cats);
				}
			} catch (Exception e1) {
				ErrorHandler.logAndReportException(e1);
			}
		}
		return super.finishImport(progress, gui, acase, dataSource);
	}

	@Override
	public String getDescription() {
		return "Breeze xml file (*.xml)";
	}

	@Override
	public String[] getExt() {
		return new String[] { "xml" };
	}

	public void setCalibrationProperties(Properties p, boolean overwrite) {
		List<File> refFiles = getWhiteAndDarkReferenceFiles(measurement);
		// Calibration keys are added only when both reference files exist. The size check covers
		// the empty list returned when the lookup fails.
		if (supportCalibration() && refFiles.size() == 2 && refFiles.get(0).exists() && refFiles.get(1).exists()) {
			// The white reference becomes file1 with percentage1 = 100, and the dark reference
			// becomes file2 with percentage2 = 0.
			addPropertiesForReference(p, overwrite, refFiles.get(0), 100, 1);
			addPropertiesForReference(p, overwrite, refFiles.get(1), 0, 2);
			// These four settings are added only when absent, whatever overwrite says.
			ScriptHelper.addIfNotExist(p, "apply", "unitconversion");
			ScriptHelper.addIfNotExist(p, "nrimages", "2");
			ScriptHelper.addIfNotExist(p, "convertto", "absorbance");
			ScriptHelper.addIfNotExist(p, "type", "line");
		}

	}

	private List<File> getWhiteAndDarkReferenceFiles(Measurement measurement) {
		File dir = measurement.getFolder();
		List<File> refFiles = new ArrayList<File>();
		try {
			File white = Measurement.getNewOrLegacyFile(dir, "whiteref_", ".raw");
			File dark = Measurement.getNewOrLegacyFile(dir, "darkref_", ".raw");
			// On success the list has exactly two entries, white then dark; any exception is
			// swallowed and the empty list is returned.
			refFiles = Arrays.asList(white, dark);
		} catch (Exception e) {
		}
		return refFiles;
	}

	private void addPropertiesForReference(Properties p, boolean overwrite, File whiteRef, int percentage, int idx) {
		// With overwrite true, existing entries are replaced; otherwise only missing keys are
		// filled.
		if (overwrite || !ScriptHelper.hasKey(p, "file" + idx)) {
			p.put("file" + idx, whiteRef.getAbsolutePath());
		}
		if (overwrite || !ScriptHelper.hasKey(p, "percentage" + idx)) {
			p.put("percentage" + idx, String.valueOf(percentage));
		}
	}

	public boolean supportCalibration() {
		return supportcalibration;
	}

	@Override
	public boolean supportDataSource() {
		return (true);
	}

	@Override
	public String toString() {
		return "Breeze";
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		measurement = null;
	}

	protected AbstractImportPanel createImportPanel(ImportInterface ii) throws Exception {
		return createImportPanel(ii, null);
	}

	protected AbstractImportPanel createImportPanel(ImportInterface ii, Properties prop) {
		try {
			File inputFile = ii.getFiles()[0];
			// The measurement is built from the chosen input before that array slot is replaced
			// with the raw file.
			measurement = getMeasurement(inputFile);
			// replace the input with the measurement's raw file
			ii.getFiles()[0] = getMeasurementRawFile(inputFile);
			supportcalibration = true;
			return new BreezeImportPanel(ii, measurement);
		} catch (Exception e) {
			// Any failure, checked or not, reaches the caller as a RuntimeException.
			throw new RuntimeException(e);
		}
	}

	private File getMeasurementRawFile(File inputFile) {
		// A folder is used as is, while a file is replaced by its parent folder; the raw file is
		// then looked up there with an empty prefix.
		File dir = inputFile.isDirectory() ? inputFile : inputFile.getParentFile();
		return Measurement.getNewOrLegacyFile(dir, "", ".raw");
	}

	private Measurement getMeasurement(File inputFile) {
		if (inputFile.isDirectory()) {
			return Measurement.createStandaloneMeasurement(inputFile);

		} else {
			return Measurement.createStandaloneMeasurement(inputFile.getParentFile());

		}
	}

	@Override
	public boolean isMultiLayer() {
		return ismultilayer;
	}

	/**
	 * Sets the class of each category for the matrix indices inside the sample's path
	 */
	private void findAndSet(BasicSample sample, FoldMatrix matrix, CategoryList categories, HashMap<String, Category> cats) {
		// The cast requires a Sample; any other BasicSample subtype throws ClassCastException.
		Sample s = (Sample) sample;
		List<Integer> intArray = new ArrayList<Integer>();
		if (s != null && s.getPath().getOrCreateGeneralPath() != null) {
			Rectangle2D r = s.getPath().getOrCreateGeneralPath().getBounds2D();
			// Scans the path's bounding box in steps of 1 from its minimum corner. Each point
			// inside the path adds its fold-matrix index plus one. For bounds x 10–12 and y 5–6,
			// the points tested are (10,5) and (11,5).
			for (double x = r.getMinX(); x < r.getMaxX(); x++) {
				for (double y = r.getMinY(); y < r.getMaxY(); y++) {
					if (s.getPath().getOrCreateGeneralPath().contains(x, y)) {
						intArray.add(matrix.getIndex((int) y, (int) x) + 1);
					}
				}
			}
		}
		// The indices are boxed as Doubles for setClass.
		Double[] idx = new Double[intArray.size()];
		for (int i = 0; i < intArray.size(); i++) {
			idx[i] = Double.valueOf(intArray.get(i));
		}
		// A sample whose path covers no points changes nothing. Otherwise each category gets the
		// sample's class name on those indices, and cats must hold every factor name, as
		// finishImport builds it from the same list.
		if (idx.length > 0) {
			for (CategoryFactor categoryFactor : categories) {
				String name = categoryFactor.getName();
				Category category = cats.get(name);
				category.getInnerColumn().setClass(idx, categoryFactor.getClass(s).getName(), false);
			}
		}

	}

	/**
	 * Sets the classes for the sample and its children recursively
	 */
	private void setClasses(BasicSample view, FoldMatrix matrix, CategoryList categories, HashMap<String, Category> cats) {
		// Walks the tree depth-first: each sample is labelled before its children.
		findAndSet(view, matrix, categories, cats);
		Collection<? extends BasicSample> children = view.getChildList();
		for (Iterator<? extends BasicSample> iterator = children.iterator(); iterator.hasNext();) {
			BasicSample v = iterator.next();
			setClasses(v, matrix, categories, cats);
		}
	}

	public boolean isBreezeImport() {
		return true;
	}

	public String getPreviewDescription(File file) {
		try {
			// The preview builds its own measurement and leaves the field alone; any exception's
			// message becomes the preview text.
			Measurement m = getMeasurement(file);
			if (m == null) {
				return "";
			}
			HtmlBuilder builder = new HtmlBuilder();
			builder.addBold(FileHelper.getFileName(file));
			String primarySampleId = m.getPrimarySampleIdentifier();
			if (primarySampleId != null) {
				builder.add(" (" + primarySampleId + ")");				
			}
			builder.addBreak();
			builder.startTable();
			String sampleInfo = printSampleList(m);
			builder.add(sampleInfo);
			builder.add(printMetadataList(m));
			builder.endTable();
			return builder.toString();
		} catch (Exception e) {
			return e.getMessage();
		}
	}
	
	public File getPreviewFile(File file) {
		return getImageFile(file);
	}

	public static File getImageFile(File file) {
		// A folder's thumbnail is preferred. Otherwise the search tries name_raw.png, then
		// name.png, beside the file, and falls back to name.jpg even if it does not exist.
		if (file.isDirectory()) {
			File preImageFile = Group.getThumbnailInFolder(file);
			if (preImageFile != null) {
				return preImageFile;
			}			
		}

		File parentFile = file.getParentFile();
		String fileName = FileHelper.getFileName(file);
		File f = new File(parentFile, fileName + "_raw.png");
		if (f.exists()) {
			return f;
		}
		f = new File(parentFile, fileName + ".png");
		if (f.exists()) {
			return f;
		}
		return new File(parentFile, fileName + ".jpg");
	}

	public File getPreviewDataFile(File file) {
		try {
			return getMeasurementRawFile(file);
		} catch (Exception e) {
			// On failure the message goes to standard error and null means no preview data.
			System.err.println(e.getMessage());
			return null;
		}
	}

	private String printMetadataList(Measurement measurement) {
		StringBuilder builder = new StringBuilder();
		MetaDataProperties metaProperties = measurement.getMetaProperties();
		List<String> sorted = metaProperties.getSortedKeys();
		if (sorted.size() > 0) {
			builder.append("<tr><td colspan=\"3\"><font size=\"3\"><b>");
			builder.append("Metadata:");
			builder.append("</b></font></td></tr>");
			for (String key : sorted) {
				String value = metaProperties.getMetaValue(key);
				builder.append("<tr><td width=\"10px\"></td>");
				builder.append("<td><font size=\"3\">");
				builder.append(key);
				builder.append(" </font></td><td><font size=\"3\">");
				// A "time" value, matched in any case, is parsed as yyyyMMddHHmmss and shown as
				// yyyy-MM-dd HH:mm:ss. A value that fails to parse is shown unchanged.
				if (key != null && key.equalsIgnoreCase("time")) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					try {
						Date date = sdf.parse(value);
						builder.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));						
					} catch (ParseException e) {
						builder.append(value);						
					}
				} else {
					builder.append(value);
				}
				builder.append("</font></td></tr>");
			}
		}
		return builder.toString();	}

	private String printSampleList(Measurement measurement) {
		StringBuffer buffer = new StringBuffer();
		// Covers the measurement's children and, through printSample, all their descendants.
		for (BasicSample sub : measurement.getChildList()) {
			printSample(sub, buffer);
		}
		return buffer.toString();
	}

	private void printSample(BasicSample sample, StringBuffer buffer) {
		buffer.append("<tr><td colspan=\"3\"><font size=\"3\"><b>");
		buffer.append("Sample: " + sample.toString());
		buffer.append("</b></font></td></tr>");
		// The factor lists come from the group of the sample's own measurement; with no group,
		// only the sample header is printed.
		Group group = ((Sample)sample).measurement().getParent();
		if (group != null) {
			buffer.append(printVariableList(sample, "Variables", group.getPropertyFactors().getList()));
			buffer.append(printVariableList(sample, "Categories", group.getCategoryFactors().getList()));
		}
		for (BasicSample sub : sample.getChildList()) {
			printSample(sub, buffer);
		}
		
	}

	private String printVariableList(BasicSample sample, String title, List<? extends Factor> list) {
		StringBuilder builder = new StringBuilder();
		// An empty factor list yields an empty string, with no title row.
		if (list.size() > 0) {
			builder.append("<tr><td colspan=\"3\"><font size=\"3\"><b>");
			builder.append(title + ":");
			builder.append("</b></font></td></tr>");
			for (Factor variable : list) {
				builder.append("<tr><td width=\"10px\"></td>");
				builder.append("<td><font size=\"3\">");
				builder.append(variable.getName());
				builder.append(" </font></td><td><font size=\"3\">");
				builder.append(variable.getStringValue(sample));
				builder.append("</font></td></tr>");
			}
		}
		return builder.toString();
	}
}
