/*
 * Checks getVariableImportance against hand-computed values with a model stub whose w and r2y
 * matrices hold three one-value rows.
 */
package se.telsatia.breeze.entry.analyse.model;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import no.uib.cipr.matrix.DenseVector;

import org.junit.Test;

import se.telsatia.breeze.frontend.common.view.EmptyModel;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;

public class CommonModelSettingsTest {

	@Test
	public void testVariableImportance() {

		final TestModel model = new TestModel();
		// Scaled: (2.25·0.5 + 6.25·0.3 + 12.25·0.1) · 1 / 0.9 ≈ 4.694, root · 100 ≈ 216.7, cast to
		// 216; unscaled: (0.75 + 0.75 + 0.35) · 100 = 185.
		assertThat((int) CommonModelSettings.getVariableImportance(model, 0, true), is(216));
		assertThat((int) CommonModelSettings.getVariableImportance(model, 0, false), is(185));
	}

	private static ModelMatrix createMatrix(double[][] rows) {
		final ModelMatrix m = new ModelMatrix(null, (int[]) null);
		m.setRowType(4);
		m.setColumnType(8);
		for (double[] row : rows) {
			m.addRow(new DenseVector(row));
		}
		return m;
	}

	private static class TestModel extends EmptyModel {

		private final ModelMatrix w;
		private final ModelMatrix r2y;

		public TestModel() {
			super();

			w = createMatrix(new double[][] { { -1.5 }, { 2.5 }, { 3.5 } });
			r2y = createMatrix(new double[][] { { 0.5 }, { 0.3 }, { 0.1 } });
		}

		/**
		 * Lookup ignores case; any other name gives null.
		 */
		@Override
		public AbstractDataMatrix getMatrixByName(String name) {
			if (name.equalsIgnoreCase("w")) {
				return w;
			}
			if (name.equalsIgnoreCase("r2y")) {
				return r2y;
			}
			return null;
		}
	}
}
