/*
 * Adapts one measurement into the HDR image data source. The constructor takes the measurement's
 * root sample and the property and category factor lists of its parent group. Each reference
 * accessor treats r as a position in one of those lists. Property values are read from the root
 * sample into a FastDecimal, and categories give a name and a string value for that sample.
 * Cropping lets the superclass write the output, then copies the source's companion .xml file next
 * to it.
 */
package se.telsatia.breeze.evince.datasource.image;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.measurement.metadata.MetaDataProperties;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.dataimport.image.hdr.HdrDataSource;

public class BreezeDataSource extends HdrDataSource {

	/**
	 * Not final because cleanUpChild clears it; getReferenceFileName checks for that null and
	 * returns null.
	 */
	private Measurement measurement;

	/**
	 * Root sample of the measurement, fixed at construction; every value and category lookup reads
	 * from this one sample.
	 */
	private final Sample sample;
	/**
	 * These initial empty lists are replaced in the constructor by the group's lists.
	 */
	private List<PropertyFactor> propertyList = new ArrayList<PropertyFactor>();
	private List<CategoryFactor> categoryList = new ArrayList<CategoryFactor>();
	/**
	 * Stays -1 until setMaskLayer is called; this class only stores the value.
	 */
	private int maskLayer = -1;

	public BreezeDataSource(File[] files, byte flags, Measurement measurement) throws IOException {
		super(files, flags);
		this.measurement = measurement;
		this.sample = measurement.getRootSample();
		// Both lists come from the same parent group, so a given r names the same factor in the
		// name and value accessors.
		Group group = measurement.getParent();
		propertyList = group.getPropertyFactors().getList();
		categoryList = group.getCategoryFactors().getList();
	}

	public Properties getEnvProperties() {
		return null;
	}

	public int getMaskLayer() {
		return maskLayer;
	}

	public Properties getMetaProperties() {
		MetaDataProperties mdp = measurement.getMetaProperties();
		return mdp.convertMeta2Properies();
	}

	public String getReferenceFileName() {
		if (measurement != null) {
			return measurement.getName();
		}
		return null;
	}

	public String getReferenceCategory(int r) {
		// Only the upper bound is checked; any index at or past the list size gives null.
		if (r < categoryList.size()) {
			return categoryList.get(r).getName();
		} else {
			return null;
		}
	}

	public int getReferenceCategorys() {
		return categoryList.size();
	}

	public String getReferenceCategoryValue(int r) {
		if (r < categoryList.size()) {
			return categoryList.get(r).getStringValue(sample);
		} else {
			return null;
		}
	}

	public String getReferenceName(int r) {
		if (r < propertyList.size()) {
			return propertyList.get(r).getName();
		} else {
			// An out-of-range property index gives the literal "NA" instead of null, unlike the
			// category accessors.
			return "NA";
		}
	}

	/**
	 * x and y are not read, so every pixel gets the same root-sample value. With two properties, r
	 * = 2 or a missing value for the sample ends in fastDecimal.error().
	 */
	public FastDecimal getReferenceValue(int r, int x, int y, FastDecimal fastDecimal) {
		if (r < propertyList.size()) {
			PropertyFactor p = propertyList.get(r);
			if (!p.isMissing(sample)) {
				return fastDecimal.setValue(sample.getSampleValues().getValue(p).floatValue());
			}
		}
		return fastDecimal.error();
	}

	public int getReferenceValues() {
		return propertyList.size();
	}

	public Properties getRefProperties() {
		return null;
	}

	public void setMaskLayer(int layer) {
		maskLayer = layer;
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		measurement = null;
	}

	@Override
	public void crop(ProgressManager progressManager, File output, int x0, int y0, int w, int h) throws Exception {
		super.crop(progressManager, output, x0, y0, w, h);
		File newFile = null;
		// The metadata file is the source's name from FileHelper.getFileName plus ".xml", in the
		// source's folder.
		String fileName = FileHelper.getFileName(file);
		File metafile = new File(file.getParentFile(), fileName + ".xml");
		// Sources whose names start with "white" or "dark" get no metadata copy.
		if (!fileName.startsWith("white") && !fileName.startsWith("dark")) {
			File oldOutput = output.getParentFile();
			String oldOutName = FileHelper.getFileName(output);
			newFile = new File(oldOutput, oldOutName + ".xml");
			// An existing .xml at the destination is left as it is, so the copy never overwrites.
			if (!newFile.exists()) {
				// The xml beside the source file is copied next to the output.
				Files.copy(metafile.toPath(), newFile.toPath());
			}
		}
	}

}
