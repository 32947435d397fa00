/*
 * Holds one disabled test that builds an in-memory measurement of six samples with six-point
 * profiles and runs perform on it. It then checks the returned score and its Type.
 */
package se.telsatia.breeze.backend.realtime.descriptor.discriminatory;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Ignore;
import org.junit.Test;

import se.telsatia.breeze.Breeze;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;

public class DiscriminatoryAnalysisTest {

	@Ignore
	@Test
	public void test1() {
		Breeze.initForTest();
		
		// Uses stub group and measurement classes that do no file IO.
		Group group = new GroupWithoutIO();
		group.getParent().getVisualisationNode().setSegmentationLevel(1);
		MeasurementWithoutIO measurement = new MeasurementWithoutIO();
		RootSample rootSample = new RootSample();
		// The new root sample is installed first, then the test samples are added as its children.
		measurement.replaceRootSample(rootSample);
		final float[][] test_inputs = new float[][] {
			new float[] {0.0f,1.0f,0.0f,1.0f,0.0f,1.0f},
			new float[] {0.1f,1.1f,0.2f,1.2f,0.1f,1.1f},
			new float[] {0.0f,1.2f,0.1f,1.1f,0.0f,1.2f},
			new float[] {0.1f,0.9f,0.2f,1.1f,0.1f,0.9f},
			new float[] {0.2f,1.2f,0.1f,1.1f,0.2f,1.0f},
			new float[] {0.1f,1.1f,0.0f,1.2f,0.1f,1.1f}
		};
		for(float[] test_input:test_inputs) {
			Sample sample = new Sample();
			sample.getPath().setAverageProfile(test_input);
			rootSample.addChild(sample);
		}
		group.addChild(measurement);
		// Gives the factor classes "A" and "B", the labels setTypeCategory can write for classes 2
		// and 3.
		CategoryFactor cf = new CategoryFactor("Type");
		cf.addClass("A");
		cf.addClass("B");
		DiscriminatoryAnalysis analysis = new DiscriminatoryAnalysis();
		double res = analysis.perform(BreezeProgressManager.createEmpty(), rootSample.getChildList(), cf);
		// A score of 3.66 is 1 + (9 - 7) * 1.33, the value produced when the model's cumulative
		// Q2Y has a tenths digit of 9.
		MatcherAssert.assertThat(res, Matchers.is(3.66));
		// 3.66 is at least the 3.2 high threshold, so calculateType must return Disconnected.
		MatcherAssert.assertThat(analysis.calculateType(res), Matchers.is(DiscriminatoryAnalysis.Type.Disconnected));
	}

}
