/*
 * Problem-specific operations that GeneticAlgorithm uses: random creation, crossing two parents
 * into a new child, and mutating a child in place.
 */
package se.telsatia.map.model.GA;

import java.util.Random;

import se.telsatia.map.common.cleanup.CleanUpInterface;

public interface IndivideFactoryInterface<type> extends CleanUpInterface
{
	public AbstractIndivide<type> createIndivide(Random r);

	public AbstractIndivide<type> crossOver(Random r, type i1, type i2, double model_complexities);

	public void mutate(type target, Random rand, double model_complexities);
}
