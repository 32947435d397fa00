/*
 * Base for one candidate solution of the genetic algorithm: evaluate computes a score, which
 * subclasses store in fitnessValue so that getFitnessValue can hand it to selection.
 */
package se.telsatia.map.model.GA;

import java.util.Properties;

import se.telsatia.map.common.progress.ProgressManager;

public abstract class AbstractIndivide<type>
{
	protected double fitnessValue;

	public abstract double evaluate(ProgressManager p, Properties properties) throws Exception;

	public double getFitnessValue()
	{
		return fitnessValue;
	}

	// for debug puposes.
	public abstract void print(int generation);

	public void setFitnessValue(double fitnessValue)
	{
		this.fitnessValue = fitnessValue;
	}
}
