package se.telsatia.breeze.entry.analyse.model;

import java.util.Random;

import org.jblas.DoubleMatrix;

/**
 * Class representing a Support Vector Machine.
 *
 */
public class SupportVectorMachine {
	
	//Instance variables
	private final DoubleMatrix xTr, yTr;
	/**
	 * The local alpha in DCD shadows this field, so DCD leaves it unchanged.
	 */
	public DoubleMatrix w, alpha, c, SMOalpha;
	public double b;
	private final int n;
	private int KernelChosen;
	private double[] KernelParameters;
	private boolean KernelizedPegasos;
	private final boolean KernelizedOptimize;
	private boolean Linear;
	private DoubleMatrix fofz;
	
	/**
	 * Constructor of the Support Vector Machine class.
	 * @param xIn the x-values of the training set.
	 * @param yIn the classification of the training set.
	 */
	public SupportVectorMachine(DoubleMatrix xIn, DoubleMatrix yIn){
		this.xTr=xIn;
		this.yTr=yIn;
		n=yTr.length;
		alpha=DoubleMatrix.zeros(n);
		KernelizedPegasos=false;
		KernelizedOptimize=false;
		Linear=false;
		fofz = new DoubleMatrix(3,1);
	}
	
	/**
	 * Method to train the SVM using dual coordinate descent (DCD) for the dual problem.
	 * @param lambda The regularization parameter lambda.
	 * @param numit The number of iterations to use.
	 * @throws Exception Throws an exception if an alpha value falls outside [0, U].
	 */
	public void DCD(double lambda ,int numit) throws Exception{
		//Concatenate xTr with ones to get "b" from the algorithm.
		DoubleMatrix xTemp = DoubleMatrix.concatVertically(xTr, DoubleMatrix.ones(1,xTr.columns));
		DoubleMatrix wTemp=DoubleMatrix.zeros(xTemp.rows);
		
		// Upper bound for each alpha; lambda or n of zero makes it infinite, and the box
		// constraint then stops limiting alpha.
		double U = 1/(lambda*n);
		//Q is a constant for a given problem. PG = Projected Gradient.
		DoubleMatrix Q=DoubleMatrix.zeros(n), alpha=DoubleMatrix.zeros(n);
		for(int i=0; i<n; i++){
			// Q holds the diagonal of the dual Hessian, y_i squared times the squared norm of the
			// column with its appended 1.
			Q.put(i, Math.pow(yTr.get(i), 2)*xTemp.getColumn(i).dot(xTemp.getColumn(i)));
		}
		
		for(int i=0; i<numit; i++){
			for(int j=0; j<n; j++){
				// G is the dual gradient for sample j: y_j times w·x_j, minus 1.
				double G=yTr.get(j)*wTemp.dot(xTemp.getColumn(j))-1;
				double PG=0;
				
				// Projected gradient: at a bound, only the part that moves alpha back into [0, U]
				// counts.
				if(alpha.get(j)>0 && alpha.get(j)<U){
					PG=G;
				}
				else if(alpha.get(j)==0){
					PG=Math.min(G, 0);
				}
				else if(alpha.get(j)==U){
					PG=Math.max(G, 0);
				}
				else{
					// Reached only if alpha has left [0, U], or is NaN, because every comparison
					// above then fails.
					throw new Exception();
				}
				
				// A zero projected gradient means this coordinate is already optimal, so alpha and
				// w are left alone.
				if(Math.abs(PG)!=0){
					double alphaBar=alpha.get(j);
					alpha.put(j, Math.min(Math.max(alpha.get(j)-(G/Q.get(j)), 0), U));
					// Keeps w equal to the sum of alpha_i*y_i*x_i without recomputing it: only the
					// change in alpha_j is added.
					wTemp.addi(xTemp.getColumn(j).mul((alpha.get(j)-alphaBar)*yTr.get(j)));
				}
			}
		}
		
		//Write back b and w, since that's what this implementation uses.
		b=wTemp.get(wTemp.length-1);
		// The last component came from the row of ones appended above, so it is b; the rest is w.
		w=DoubleMatrix.zeros(wTemp.length-1);
		for(int i=0; i<wTemp.length-1; i++){
			w.put(i, wTemp.get(i));
		}
		Linear=true;
	}
	
	/**
	 * Pegasos algorithm for computing the optimal alpha vector.
	 * @param KernelChoice 1: Polynomial Kernel with one parameter.
	 * 					   2: Inhomogeneous Polynomial Kernel with one parameter.
	 * 					   3: Radial Basis Function Kernel with one parameter.
	 * 					   4: Hyperbolic Tangent Kernel with two parameters.
	 * @param lambda Regularization parameter. 
	 * @param numit The number of epochs for the algorithm.
	 * @param params The kernel parameters.
	 * @throws Exception Will throw an exception if the kernel parameters are invalid.
	 */
	public void PEGASOS(int KernelChoice, double lambda, int numit, double...params) throws Exception{
		DoubleMatrix xTemp = DoubleMatrix.concatVertically(xTr, DoubleMatrix.ones(1,xTr.columns));
		alpha=DoubleMatrix.zeros(n);
		Random rand = new Random();
		//Compute the entire kernel-matrix first.
		DoubleMatrix kernelMatrix = DoubleMatrix.zeros(n,n);
		for(int i=0; i<n; i++){
			for(int j=0; j<n; j++){
				kernelMatrix.put(i,j, Kernel(KernelChoice,xTemp.getColumn(i),xTemp.getColumn(j),params));
			}
		}
		
		for(int i=0; i<numit; i++){
			// One sample is drawn at random each step, so two runs on the same data can give
			// different alphas.
			int i_t = rand.nextInt(n);
			
			DoubleMatrix kernelVector = DoubleMatrix.zeros(n);
			for(int j=0; j<kernelVector.length; j++){
				kernelVector.put(j,kernelMatrix.get(i_t,j));
				}
			
			DoubleMatrix sumVector = alpha.mul(kernelVector).mul(yTr);
			// Step size 1/((i+1)*lambda) shrinks as iterations go on; alpha_i counts how often
			// sample i broke the margin.
			double sum = yTr.get(i_t) * (1/((i+1)*lambda)) *sumVector.sum(); 
			if(sum<1){
				alpha.put(i_t, alpha.get(i_t)+1);
			}
		}
		// With numit of 1 this divides by zero; alphas become infinite or NaN.
		alpha.divi(lambda*(numit-1));
		this.KernelChosen=KernelChoice;
		this.KernelParameters=params;
		this.KernelizedPegasos=true;
	}
	
	private double Kernel(int KernelChoice, DoubleMatrix x_i, DoubleMatrix x_j, double[]  params) throws Exception{
		double gamma, kappa, c, d;
		switch(KernelChoice){
		case 1:
			d=params[0];
			return Math.pow(x_i.dot(x_j),d);
		case 2:
			d=params[0];
			return Math.pow(x_i.dot(x_j)+1,d);
		case 3: //Radial Basis Function - Gaussian Kernel
			gamma=params[0];
			if(gamma<=0){
				throw new Exception();
			}
			return Math.exp(-gamma*x_i.squaredDistance(x_j));
		case 4://Hyperbolic Tangent Kernel
			kappa=params[0];
			c=params[1];
			// Only rejects the case where both kappa is not positive and c is positive.
			if(kappa<=0 && c>0){
				throw new Exception();
			}
			return Math.tanh((kappa*x_i.dot(x_j))+c);
		default:
			// An unknown kernel choice gives 0 for every pair, so every decision value comes out
			// 0.
			return 0;
		}
	}
	
	/**
	 * Method to classify data after the SVM has been trained properly.
	 * @param xTest The data-point to be classified.
	 * @return An array with the sign of f(x) for [Linear SVM, Pegasos SVM, Optimized SVM].
	 * Entries for classifiers that have not been trained are 0.
	 * @throws Exception Thrown if the kernel parameters are invalid.
	 */
	public int[] Classify(DoubleMatrix xTest) throws Exception{
		/*To see which classifier is used use:
		 * classification[0]-> Linear SVM
		 * classification[1]-> Pegasos SVM
		 * classification[2]-> Optimized SVM
		 */
		int[] classification = {0,0,0};
		DoubleMatrix f = DoubleMatrix.zeros(3,1);
		if(Linear){
			f.put(0, w.dot(xTest)+b);
			classification[0]=(int) Math.signum(w.dot(xTest)+b);
		}
		if(KernelizedPegasos){
			DoubleMatrix xTestTemp = DoubleMatrix.concatVertically(new DoubleMatrix(xTest.toArray()), DoubleMatrix.ones(1));
			DoubleMatrix kernelVector = DoubleMatrix.zeros(n);
			for(int i=0; i<n; i++){
				kernelVector.put(i, Kernel(KernelChosen,DoubleMatrix.concatVertically(xTr.getColumn(i), DoubleMatrix.ones(1)),xTestTemp,KernelParameters));
			}
			//If Pegasos is used then all alphas should be positive or zero.
			DoubleMatrix sumVector = alpha.mul(yTr.mul(kernelVector));
			double sum = sumVector.sum();
			f.put(1, sum);
			classification[1]=(int) Math.signum(sum);
		}
		if(KernelizedOptimize){
			DoubleMatrix kernelVector = DoubleMatrix.zeros(n);
			for(int i=0; i<n; i++){
				kernelVector.put(i, Kernel(KernelChosen,xTr.getColumn(i),xTest,KernelParameters));
			}
			DoubleMatrix sumVector = c.mul(yTr.mul((kernelVector.add(1))));
			f.put(2,sumVector.sum());
			classification[2]=(int) Math.signum(sumVector.sum());
		}
		// Every call appends one more column of decision values, so fofz grows with each
		// classification.
		fofz=DoubleMatrix.concatHorizontally(fofz, f);
		return classification;
	}
}
