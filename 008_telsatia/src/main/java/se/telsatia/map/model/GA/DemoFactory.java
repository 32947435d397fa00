/*
 * A toy problem for the genetic algorithm: each individual holds one number, and its fitness rises
 * as that number nears searchvalue. The factory creates, crosses and mutates those numbers, while
 * GeneticAlgorithm drives evaluation and selection.
 */
package se.telsatia.map.model.GA;

import java.util.Properties;
import java.util.Random;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.cleanup.CleanUpClass;
import se.telsatia.map.common.progress.ProgressManager;

public class DemoFactory extends CleanUpClass implements IndivideFactoryInterface<DemoFactory.Individe>
{
	private final double searchvalue;

	public class Individe extends AbstractIndivide<Individe>
	{
		private double genome;

		public double evaluate(ProgressManager p, Properties properties)
		{
			// The score peaks at searchvalue squared when genome equals searchvalue. With
			// searchvalue 20 and genome 10 it is 400 − 100 = 300, and it turns negative when
			// genome is below 0 or above twice searchvalue.
			return fitnessValue = (searchvalue * searchvalue) - (searchvalue - genome) * (searchvalue - genome);
		}

		public double getGenome()
		{
			return genome;
		}

		public void print(int generation)
		{
			System.out.println("Generation: " + (generation + 1) + "\tFitness value: " + NiceDataFormat.toString(getFitnessValue()) + "\tGenome: " + NiceDataFormat.toString(genome));
		}
	}

	public DemoFactory(double searchvalue)
	{
		this.searchvalue = searchvalue;
	}

	public AbstractIndivide<Individe> createIndivide(Random r)
	{
		Individe i = new Individe();
		// Initial genomes lie in [0, searchvalue/2), for example [0, 10) when searchvalue is 20.
		i.genome = r.nextDouble() * searchvalue / 2;
		return i;
	}

	public AbstractIndivide<Individe> crossOver(Random r, Individe i1, Individe i2, double model_complexites)
	{
		Individe i = new Individe();
		// The child is the plain average of its parents, so crossover alone never leaves the range
		// the parents span.
		i.genome = (i2.genome + i1.genome) / 2;
		return i;
	}

	public void mutate(Individe target, Random rand, double model_complexities)
	{
		// The genome shifts by up to a quarter of searchvalue either way, which is ±5 when
		// searchvalue is 20.
		target.genome += searchvalue / 2 * (rand.nextDouble() - 0.5);
	}

	@Override
	protected void cleanUpChild()
	{
	}
}
