/*
 * Runs a generational genetic algorithm over individuals that an IndivideFactoryInterface
 * supplies. start builds a random population; each round then scores every individual, records the
 * fittest, and breeds a new population by fitness-proportional selection, crossover and occasional
 * mutation, carrying the fittest over unchanged. populationList, bestIndivide and generation are
 * shared between these steps, so evaluatePopulation must run before print or breedPopulation.
 */
package se.telsatia.map.model.GA;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import se.telsatia.map.common.cleanup.CleanUpClass;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;

public class GeneticAlgorithm extends CleanUpClass
{
	private List<AbstractIndivide> populationList;
	private IndivideFactoryInterface ifactory;
	private final int populationsize;
	private final Random random;
	private AbstractIndivide bestIndivide;
	private int generation;

	public static void main(String[] arg)
	{
		GeneticAlgorithm ga = new GeneticAlgorithm(new DemoFactory(20), 10);
		ga.start(100);
	}

	public GeneticAlgorithm(IndivideFactoryInterface ifactory, int populationSize)
	{
		this.ifactory = ifactory;
		this.populationsize = populationSize;
		random = new Random(System.currentTimeMillis());
	}

	public AbstractIndivide getBestIndivide()
	{
		return bestIndivide;
	}

	public void print()
	{
		System.out.println("#### Generation: " + (generation + 1) + " ####");
		for(AbstractIndivide a : populationList)
		{
			a.print(generation);
		}
		System.out.println("Best individe:");
		bestIndivide.print(generation);
	}

	public void start(int complexities)
	{
		start(null, complexities);
	}

	public void start(ProgressManager p, int complexities)
	{
		try
		{
			Properties properties = new Properties();

			generatePopulation();
			int group = 0;
			if (p != null)
			{
				group = p.setGroupMaximumAndReset(complexities);
				p.setInfoText("Optimizing with Genetic Algorithm");
			}
			for (int j = 0; j < complexities; j++)
			{
				// Individuals receive this flag in evaluate: it is false while the whole
				// population is scored, and true when only the carried-over best is scored again
				// after breeding.
				properties.put("setchanged", "false");
				double sum = evaluatePopulation(p, properties);
				print();
				// The run stops early once the best score reaches 4000, and no breeding happens in
				// that round.
				if (bestIndivide.getFitnessValue() >= 4000)
				{
					break;
				}
				// The second argument is the fraction of the run completed, rising from 0 towards
				// 1; it is passed on to crossover and mutation.
				breedPopulation(sum, j / (double) complexities);
				if (p != null)
					p.incStepGroup(group);
				properties.put("setchanged", "true");
				bestIndivide.evaluate(p, properties);
			}
		} catch (Exception ex)
		{
			ErrorHandler.logAndReportException(ex);
		}
	}

	protected void cleanUpChild()
	{
		if (ifactory != null)
		{
			ifactory.cleanUp();
			ifactory = null;
		}
	}
	
	private void breedPopulation(double sum, double model_complexities)
	{
		List newPopulationList = new ArrayList(populationsize);
		// save the best
		newPopulationList.add(bestIndivide);
		// roulette
		AbstractIndivide prev = null;
		for (int i = 0; i < populationsize - 1; i++)
		{
			// Roulette wheel: a point drawn in [0, sum) is located on the running fitness total.
			// With scores 100 and 300, a draw of 250 picks the second individual.
			double rand = random.nextDouble() * sum;
			double summation = 0;
			for (AbstractIndivide a : populationList)
			{
				summation += a.getFitnessValue();
				if (rand < summation)
				{
					// The first pick only becomes prev. Each later pick is crossed with the
					// previous one, so children come from consecutive picks.
					if (prev == null)
					{
						prev = a;
						break;
					} else
					{
						AbstractIndivide o = ifactory.crossOver(random, prev, a, model_complexities);
						// About 30% of the children are mutated.
						if (random.nextDouble() < 0.3)
						{
							ifactory.mutate(o, random, model_complexities);
						}
						newPopulationList.add(o);
						prev = a;
						break;
					}

				}
			}

		}
		populationList = newPopulationList;
		generation++;
	}

	private double evaluatePopulation(ProgressManager p, Properties properties) throws Exception
	{
		double sum = 0;
		double best = 0;
		bestIndivide = null;
		for (AbstractIndivide individe : populationList)
		{
			double fitnessValue = individe.evaluate(p, properties);
			sum += fitnessValue;
			// Only a strictly positive score can become best, so if every score is 0 or below,
			// bestIndivide stays null.
			if (best < fitnessValue)
			{
				best = fitnessValue;
				bestIndivide = individe;
			}
		}
		return sum;
	}

	private void generatePopulation()
	{
		populationList = new ArrayList(populationsize);
		for (int i = 0; i < populationsize; i++)
		{
			AbstractIndivide g = ifactory.createIndivide(random);
			populationList.add(g);
		}
		generation = 0;
	}
}
