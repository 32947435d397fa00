/*
 * Writes a comma-separated file whose last line ends in a line feed, loads it as a DataSet with
 * automatic delimiter detection, and imports its Kind column onto a group's measurements matched
 * by measurement name. The test checks the resulting category factor's classes, and that the last
 * measurement's class is B without a trailing line feed.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.test.EvinceTestSetUp;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.map.datasetcontainer.dataset.DataSet;

/**
 * Import / Export › Variables and id data of a comma separated file that ends in a line feed: the
 * last row's class is read without the line feed.
 */
public class ImportFromEvinceTest extends EvinceTestSetUp {

	@Test
	public void lastCellOfAFileEndingInALineFeedHasNoLineFeed() throws Exception {
		File file = Files.createTempFile("kinds", ".csv").toFile();
		// Three data rows follow the header, and the file ends in a line feed, so the last cell is
		// the case under test.
		Files.writeString(file.toPath(), "Measurement,Kind\nkA1,A\nkA2,A\nkB3,B\n");
		Group group = new GroupWithoutIO();
		for (String name : new String[] {"kA1", "kA2", "kB3"}) {
			// Each measurement gets a root sample, because the final assertion reads the imported
			// class from the root sample.
			group.addChild(new MeasurementWithoutIO(name, group)).replaceRootSample(new RootSample());
		}

		DataSet dataSet = ImportFromEvince.loadFile(BreezeProgressManager.createEmpty(), file, PPImportValues.Delimiter.Auto);
		PPImportValues.DataPanel dataPanel = new PPImportValues.DataPanel();
		dataPanel.setData(group.getParent(), dataSet, ImportFromEvince.ImportType.MeasurementName);
		// Constructing ImportFromEvince performs the import, so the object is not kept.
		new ImportFromEvince(List.of(dataSet), group.getParent(), group.getChildList(), dataPanel.getDataInfoList(), 0, true);
		// The data set is closed only after the import has read it.
		dataSet.close();

		CategoryFactor kind = group.getParent().getCategoryFactors().get(0);
		// The classes are '-', A and B. A last cell that kept its line feed would add a separate
		// class and fail both assertions.
		assertEquals("[-, A, B]", kind.getClasses().toString());
		assertEquals("B", kind.getStringValue(group.getChild(2).getRootSample()));
	}
}
