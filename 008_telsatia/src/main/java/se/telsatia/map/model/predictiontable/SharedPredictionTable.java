package se.telsatia.map.model.predictiontable;

import java.util.ArrayList;
import java.util.List;

/**
 * The prediction table of a predicted y matrix. Shared predicted y matrix is one
 * where a matrix has more than one predicted y matrix
 */
public class SharedPredictionTable<T> {

	/**
	 * Rows 0 to numberClasses - 1 are actual classes and row numberClasses is the total row.
	 * Column 0 is the row total and column p + 1 is predicted class p. For example, with 2 classes
	 * and 3 predictions the table is 3 by 4.
	 */
	private final int numberClasses;
	private final List<T>[][] objectMatrix;
	private final List<T> correctlyList = new ArrayList<T>();
	private final List<T> inCorrectlyList = new ArrayList<T>();
	private final int matrix[][];

	private boolean hasActual = false;

	/**
	 * 
	 * @param numberClasses
	 * @param numberSharedYPred
	 */
	public SharedPredictionTable(int numberClasses, int numberSharedYPred) {
		this.numberClasses = numberClasses;
		matrix = new int[numberClasses + 1][numberSharedYPred + 1];
		objectMatrix = new ArrayList[numberClasses + 1][numberSharedYPred + 1];
		for (int i = 0; i < objectMatrix.length; i++) {
			for (int j = 0; j < objectMatrix[i].length; j++) {
				objectMatrix[i][j] = new ArrayList<T>();
			}
		}
	}

	/**
	 * Adds an object with its actual and predicted class to the prediction
	 * table.
	 * 
	 * <p>
	 * <strong>Note</strong>. Classes start from 0 and counts
	 * </p>
	 * 
	 * @param actual
	 *            the actual class.
	 * @param predicted
	 *            the predicted class.
	 * @param object
	 *            the object.
	 */
	public void add(int actual, int predicted, T object) {
		// Any call to this method marks the table as having actual values, even when only one
		// object is added.
		hasActual = true;
		matrix[actual][0]++;
		objectMatrix[actual][0].add(object);
		matrix[actual][predicted + 1]++;
		objectMatrix[actual][predicted + 1].add(object);
		if (actual == predicted) {
			correctlyList.add(object);
		} else {
			inCorrectlyList.add(object);
		}
		// Every object also goes into the total row, so getTotal counts both objects with a known
		// class and objects added without one.
		add(predicted, object);
	}

	/**
	 * 
	 * @param predicted
	 *            the predicted class row.
	 * @param object
	 *            the object.
	 */
	public void add(int predicted, T object) {
		// Column 0 of the total row always grows, but the predicted column only grows when
		// predicted + 1 is inside the table, so an out-of-range prediction is still counted in the
		// total.
		matrix[numberClasses][0]++;
		objectMatrix[numberClasses][0].add(object);
		predicted += 1;
		if (predicted < matrix[numberClasses].length) {
			matrix[numberClasses][predicted]++;
			objectMatrix[numberClasses][predicted].add(object);
		}
	}

	/**
	 * Return if the table has actual values.
	 * 
	 * @return if the table has actual values.
	 */
	public boolean hasActual() {
		return hasActual;
	}

	/**
	 * Return number of classes.
	 * 
	 * @return number of classes.
	 */
	public int getNumberClasses() {
		return numberClasses;
	}

	/**
	 * Return number of objects for a specific actual class and predicted class.
	 * <p>
	 * <strong>Note</strong>. Classes start from 0 and counts
	 * <p>
	 * 
	 * @param actual
	 *            the actual class, Classes start from 0 and counts.
	 * @param predicted
	 *            the predicted class, Classes start from 0 and counts.
	 * @return number of objects.
	 */
	public int get(int actual, int predicted) {
		// Unlike getObject, this takes the predicted class itself and adds the one-column offset.
		return matrix[actual][predicted + 1];
	}

	/**
	 * Return number of objects for an actual class.
	 * <p>
	 * <strong>Note</strong>. Classes start from 0 and counts
	 * <p>
	 * 
	 * @param actual
	 *            the actual class, Classes start from 0 and counts.
	 * @return number of objects.
	 */
	public int get(int actual) {
		return matrix[actual][0];
	}

	/**
	 * Return total.
	 * 
	 * @return total.
	 */
	public int getTotal() {
		return matrix[numberClasses][0];
	}

	/**
	 * Return total for a predicted class.
	 * 
	 * @param predicted
	 *            the predicted class, Classes start from 0 and counts.
	 * 
	 * @return total.
	 */
	public int getTotal(int predicted) {
		return matrix[numberClasses][1 + predicted];
	}

	/**
	 * Return number of correctly predicted objects. Same as
	 * <code>getCorrectlyObjects().size()</code>.
	 * 
	 * @return number of correctly predicted objects.
	 */
	public int getCorrectly() {
		return correctlyList.size();
	}

	/**
	 * Returns a list of all objects that has been predicted.
	 * 
	 * @return a list of all objects that has been predicted.
	 */
	public List<T> getAllObjects() {
		// Correct objects come first, then incorrect ones. Objects added only through
		// add(predicted, object) are in neither list, so they never appear here.
		List<T> allObject = new ArrayList<T>(correctlyList);
		allObject.addAll(inCorrectlyList);
		return allObject;
	}

	/**
	 * Returns a list of the correctly predicted objects.
	 * 
	 * @return a list of the correctly predicted objects.
	 */
	public List<T> getCorrectlyObjects() {
		// The internal list is returned, so changes by the caller change the table.
		return correctlyList;
	}

	/**
	 * Return number of incorrectly predicted objects. Same as
	 * <code>getIncorrectlyObjects().size()</code>.
	 * 
	 * @return number of incorrectly predicted objects.
	 */
	public int getIncorrectly() {
		return inCorrectlyList.size();
	}

	/**
	 * Returns a list of the incorrectly predicted objects.
	 * 
	 * @return a list of the incorrectly predicted objects.
	 */
	public List<T> getIncorrectlyObjects() {
		return inCorrectlyList;
	}

	/**
	 * Return a list of the objects for a specific actual class and table
	 * column.
	 * 
	 * @param actual
	 *            the actual class, Classes start from 0 and counts.
	 * @param predicted
	 *            the table column, 0 for all objects of the actual class,
	 *            otherwise the predicted class + 1.
	 * @return a list of the objects.
	 */
	public List<T> getObject(int actual, int predicted) {
		// Here predicted is the raw column: 0 for all objects of the class, otherwise the
		// predicted class + 1.
		return objectMatrix[actual][predicted];
	}

	/**
	 * Return a list of the objects for a table column of the total row.
	 * 
	 * @param predicted
	 *            the table column, 0 for all objects, otherwise the predicted
	 *            class + 1.
	 * @return a list of the objects.
	 */
	public List<T> getTotalObject(int predicted) {
		return objectMatrix[numberClasses][predicted];
	}
}
