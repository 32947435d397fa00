/*
 * Records which samples of an analysis are included and which of those are marked test. It keeps
 * them as two uid index lists parsed from the analysis setup XML under the names sample and test,
 * each entry keying a measurement uid and a segmentation hash to sample indexes. Queries look at a
 * sample on the analysis segmentation level directly, or at a sample one level less by combining
 * its children, and treat other levels as not included. The update method edits both lists in
 * memory, rewrites their XML sections and saves the analysis.
 */
package se.telsatia.breeze.entry.analyse;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.analyse.AnalyseSpectralGroup.AnalyseSpectralGroups;
import se.telsatia.breeze.entry.analyse.model.ModelIncludedSamplesSettings;
import se.telsatia.breeze.entry.analyse.model.UidIndex;
import se.telsatia.breeze.entry.analyse.model.UidIndex.UidIndexList;
import se.telsatia.breeze.entry.analyse.model.UidIndex.UidIndexSegMap;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectSamplePanelStep.TrainTestClass;
import se.telsatia.breeze.util.CompactIntegerList;

public class AnalyseSample {

	private final UidIndexList includeList;
	private final UidIndexList testList;
	private final Analyse      analyse;

	/**
	 * Inclusion state shown for a sample: train and test tell which sets it touches, and all tells
	 * whether every relevant sample is covered. The Partial values mean only some children are.
	 */
	public enum SampleIncluded {
		None(false, false, false), PartialTrain(true, false, false), AllTrain(true, false, true),
		PartialTest(false, true, false), AllTest(false, true, true), PartialBoth(true, true, false);

		public boolean train;
		public boolean test;
		public boolean all;

		SampleIncluded(boolean train, boolean test, boolean all) {
			this.train = train;
			this.test  = test;
			this.all   = all;
		}

		/**
		 * Parentheses mark a partial state, so AllTrain gives Train while PartialTrain gives
		 * (Train); None gives an empty string.
		 */
		public String format() {

			String s = "";
			switch (this) {
			case None:
				s = "";
				break;
			case PartialTrain:
				s = "(Train)";
				break;
			case AllTrain:
				s = "Train";
				break;
			case PartialTest:
				s = "(Test)";
				break;
			case AllTest:
				s = "Test";
				break;
			case PartialBoth:
				s = "(Train/Test)";
				break;
			}
			return s;
		}

		/**
		 * Train and test states reuse the colours of the sample selection step, the mixed state
		 * uses bothColor, and None has no colour.
		 */
		public Color color() {

			Color c = null;
			switch (this) {
			case None:
				c = null;
				break;
			case PartialTrain:
				c = TrainTestClass.trainColor;
				break;
			case AllTrain:
				c = TrainTestClass.trainColor;
				break;
			case PartialTest:
				c = TrainTestClass.testColor;
				break;
			case AllTest:
				c = TrainTestClass.testColor;
				break;
			case PartialBoth:
				c = bothColor;
				break;
			}
			return c;

		}

		/**
		 * Returns 1 when the train flag is set, else 2 when only test is set, else 0; PartialBoth
		 * counts as 1 because train is checked first.
		 */
		public int type() {

			if (train) {
				return 1;
			}
			if (test) {
				return 2;
			}
			return 0;
		}

	}

	private static final Color bothColor = new Color(70, 205, 197);

	public AnalyseSample(Analyse analyse) {

		this.analyse = analyse;

		includeList = ModelIncludedSamplesSettings.parse(analyse.getSetupXmlNode(), "sample");
		testList = ModelIncludedSamplesSettings.parse(analyse.getSetupXmlNode(), "test");

	}

	/**
	 * A sample on the analysis level is included when its index is in the include entry for its
	 * measurement and segment, and it counts as test if the test entry also holds that index. For
	 * a sample one level less, train counts every included child and test counts those also in the
	 * test set. For example, 4 of 4 children included with 1 test gives PartialBoth, and 2 of 4
	 * included with both test gives PartialTest.
	 */
	public SampleIncluded sampleIncluded(BasicSample basicSample) {

		if (basicSample == null) {
			return SampleIncluded.None;
		}
		Sample sample = (Sample) basicSample;
		Measurement measurement = sample.measurement();
		Integer segmentation = analyse.getSegmentationIdentifier().Level;
		int sampleSegmentation = sample.getSegmentationLevel();

		UidIndexSegMap uidIndexes = includeList.getUidIndexSegMap(measurement.getUid());
		UidIndexSegMap uidTestIndexes = testList.getUidIndexSegMap(measurement.getUid());
		if (sampleSegmentation == segmentation) {
			String seg = sample.getSegmentationHashId();
			UidIndex uidIndex = uidIndexes.getOrDefault(seg);
			UidIndex testIndex = uidTestIndexes.getOrDefault(seg);
			int index = sample.getIndex(seg);
			if (uidIndex == null || !uidIndex.hasIndex(index)) {
				return SampleIncluded.None;
			}

			if (testIndex != null && testIndex.hasIndex(index)) {
				return SampleIncluded.AllTest;
			} else {
				return SampleIncluded.AllTrain;
			}

		} else if (sampleSegmentation == segmentation - 1) {
			int test = 0;
			int train = 0;
			for (BasicSample sampleChild : sample.getChildList()) {
				String seg = sampleChild.getSegmentationHashId();
				UidIndex uidIndex = uidIndexes.getOrDefault(seg);
				UidIndex testIndex = uidTestIndexes.getOrDefault(seg);
				int index = sampleChild.getIndex(seg);
				if (uidIndex != null && uidIndex.hasIndex(index)) {
					train++;
					if (testIndex != null && testIndex.hasIndex(index)) {
						test++;
					}
				}

			}
			if (train > 0) {
				if (train == sample.getChildCount()) {
					if (test == 0) {
						return SampleIncluded.AllTrain;
					} else if (test == train) {
						return SampleIncluded.AllTest;
					} else {
						return SampleIncluded.PartialBoth;
					}
				} else {
					if (test == 0) {
						return SampleIncluded.PartialTrain;
					} else if (test == train) {
						return SampleIncluded.PartialTest;
					} else {
						return SampleIncluded.PartialBoth;
					}
				}
			} else {
				return SampleIncluded.None;
			}
		} else {
			return SampleIncluded.None;
		}

	}

	/**
	 * Applies the change to the sample itself on the analysis level, or to each child for a sample
	 * one level less. Samples on other levels leave the lists unchanged, but the XML is still
	 * rewritten and saved.
	 */
	public void sampleIncluded(BasicSample basicSample, boolean included, boolean test) {

		final Sample sample = (Sample) basicSample;
		final Node node = analyse.getSetupXmlNode();
		final Measurement measurement = sample.measurement();
		final String uid = measurement.getUid();
		
		// Including a sample also registers the measurement's parent group with the analysis when
		// no group with that uid is listed yet.
		if (included) {
			AnalyseSpectralGroups specGroups = analyse.getGroups();
			if (!specGroups.hasGroup(measurement.getParent())) {
				specGroups.addGroup(measurement.getParent());
			}
		}
		UidIndexSegMap uidIndexes = includeList.getUidIndexSegMap(uid);
		UidIndexSegMap uidTestIndexes = testList.getUidIndexSegMap(uid);
		Integer segmentation = analyse.getSegmentationIdentifier().Level;
		int sampleSegmentation = sample.getSegmentationLevel();
		if (sampleSegmentation == segmentation) {
			sampleIncluded(included, test, sample, uid, uidIndexes, uidTestIndexes);
		} else if (sampleSegmentation == segmentation - 1) {
			for (BasicSample sampleChild : sample.getChildList()) {
				sampleIncluded(included, test, sampleChild, uid, uidIndexes, uidTestIndexes);
			}
		}

		// Both sections are written from the in-memory lists before saving, so the saved setup
		// matches the lists that later queries read.
		updateIncludedSamples(node, "sample", includeList);
		updateIncludedSamples(node, "test", testList);
		analyse.save();

	}

	private void sampleIncluded(boolean included, boolean test, BasicSample sample, String uid, UidIndexSegMap uidIndexes,
			UidIndexSegMap uidTestIndexes) {

		String seg = sample.getSegmentationHashId();
		int index = sample.getIndex(seg);
		UidIndex uidIndex = uidIndexes.getOrDefault(seg);
		UidIndex testIndex = uidTestIndexes.getOrDefault(seg);
		if (included) {
			if (test) {
				if (testIndex != null) {
					testIndex.removeIndex(index);
				}
			} else {
				if (testIndex == null) {
					testIndex = new UidIndex(uid, seg);
					testList.add(testIndex);
					uidTestIndexes.put(seg, testIndex);
				}
				if (!testIndex.hasIndex(index)) {
					testIndex.addIndex(index);
				}
			}

			// A missing entry for this segment is added both to the list, which is what gets
			// written to XML, and to the segment map, so later children in the same call find it.
			if (uidIndex == null) {
				uidIndex = new UidIndex(uid, seg);
				includeList.add(uidIndex);
				uidIndexes.put(seg, uidIndex);
			}
			if (!uidIndex.hasIndex(index)) {
				uidIndex.addIndex(index);
			}

		} else {
			if (uidIndex != null) {
				uidIndex.removeIndex(index);
			}
			if (testIndex != null) {
				testIndex.removeIndex(index);
			}
		}

	}

	/**
	 * Returns the included indexes of a sample, or of its children one level less, split so that
	 * an index in the test set goes only to test and every other included index goes to train.
	 * Null input or another level gives two empty lists.
	 */
	public SampleIndex sampleIndex(BasicSample basicSample) {

		SampleIndex ret = new SampleIndex(new ArrayList<>(), new ArrayList<>());
		if (basicSample == null) {
			return ret;
		}
		Sample sample = (Sample) basicSample;
		Measurement measurement = sample.measurement();
		Integer segmentation = analyse.getSegmentationIdentifier().Level;
		int sampleSegmentation = sample.getSegmentationLevel();

		UidIndexSegMap uidIndexes = includeList.getUidIndexSegMap(measurement.getUid());
		UidIndexSegMap uidTestIndexes = testList.getUidIndexSegMap(measurement.getUid());
		if (sampleSegmentation == segmentation) {
			String seg = sample.getSegmentationHashId();
			UidIndex uidIndex = uidIndexes.getOrDefault(seg);
			UidIndex testIndex = uidTestIndexes.getOrDefault(seg);
			int index = sample.getIndex(seg);
			if (uidIndex == null || !uidIndex.hasIndex(index)) {
				return ret;
			}

			if (testIndex != null && testIndex.hasIndex(index)) {
				ret.test.add(index);
			} else {
				ret.train.add(index);
			}

		} else if (sampleSegmentation == segmentation - 1) {
			for (BasicSample sampleChild : sample.getChildList()) {
				String seg = sampleChild.getSegmentationHashId();
				UidIndex uidIndex = uidIndexes.getOrDefault(seg);
				UidIndex testIndex = uidTestIndexes.getOrDefault(seg);
				int index = sampleChild.getIndex(seg);
				if (uidIndex != null && uidIndex.hasIndex(index)) {
					if (testIndex != null && testIndex.hasIndex(index)) {
						ret.test.add(index);
					} else {
						ret.train.add(index);
					}
				}

			}
			return ret;
		} else {
			return ret;
		}

		return ret;
	}

	public static record SampleIndex(List<Integer> train, List<Integer> test) {

	}

	/**
	 * Rewrites the child section named name plus s, for example samples or tests, from the given
	 * list. Each entry with indexes becomes one element with the compact index string and uid and
	 * seg attributes, and entries left empty are dropped. The number attribute is the total index
	 * count, so entries holding 1, 2, 3 and 7 give two elements and number 4.
	 */
	private static void updateIncludedSamples(Node setupXmlNode, String name, List<UidIndex> uidIndexList) {

		Node samples = XmlParserHelper.getNodeRecursive(setupXmlNode.getChildNodes(), name + "s");
		NodeList list = samples.getChildNodes();
		int size = 0;
		// Children are removed from the end because the NodeList is live, and removing from the
		// front would shift the remaining items.
		for (int i = list.getLength() - 1; i >= 0; i--) {
			samples.removeChild(list.item(i));
		}
		for (UidIndex uidIndex : uidIndexList) {
			CompactIntegerList ints = new CompactIntegerList();
			for (Integer index : uidIndex.getIndexList()) {
				ints.add(index);
				size++;
			}
			if (ints.hasData()) {
				Element sampleElement = XmlParserHelper.addElement(samples, name, ints.toString());
				sampleElement.setAttribute("uid", uidIndex.getUid());
				sampleElement.setAttribute("seg", uidIndex.getSeg());
			}
		}
		XmlParserHelper.setAttribute(samples, "number", size);

	}

	/**
	 * Marks as included every class of the factor that some included sample at the given
	 * segmentation level has as its value. Classes are only switched on, never off, and nothing is
	 * done when the factor already includes all classes.
	 */
	public void updateIncludedClasses(Workflow workflow, CategoryFactor sampleFactor, int sampleSegLvl) {

		if (sampleFactor.isAllIncluded()) {
			return;
		}
		UidIndexList uidIndexes = includeList;
		for (Measurement meas : workflow.getAllMeasurements()) {
			UidIndexSegMap uidIndexMap = uidIndexes.getUidIndexSegMap(meas.getUid());
			if (uidIndexMap != null) {
				for (Sample s : meas.getSamples(sampleSegLvl)) {
					String seg = s.getSegmentationHashId();
					UidIndex uidIndex = uidIndexMap.getOrDefault(seg);
					if (uidIndex != null && uidIndex.hasIndex(s.getIndex(seg))) {
						Float val = s.getSampleValues().getValue(sampleFactor);
						if (val != null) {
							// The float value is truncated to an int and used as the class value
							// index, so 2.0 selects index 2.
							CatClass clazz = sampleFactor.getClassByValueIdx(val.intValue());
							if (clazz != null) {
								if (!clazz.isIncluded()) {
									clazz.setIncluded(true);
								}
							}
						}
					}
				}
			}
		}
	}
}
