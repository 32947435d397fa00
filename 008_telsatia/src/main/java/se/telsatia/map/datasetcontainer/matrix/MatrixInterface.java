/*
 * Declares a matrix of N rows and K columns whose cells can be read, written, and marked missing.
 */
package se.telsatia.map.datasetcontainer.matrix;

public interface MatrixInterface 
{
	int getK();
	int getN();
	boolean isMissing(int n, int k);
	double getValue(int n, int k);

	void setValue(int n, int k, double value);
	void removeMissing(int n, int k);
	boolean hasMissing();
	
	void setValue(int n, int k, double value, boolean limits);
}
