/*
 * Searches for the split of observations into two classes that gives the best cross-validated
 * PLS-DA Q2, using a JGAP genetic algorithm with one boolean gene per observation. performAnalysis
 * configures the GA with ThreadFitnessFunction and ThreadBreeder. It seeds the random population
 * with splits derived from PCA scores and with prefix splits, then evolves it until 800
 * generations pass or the best fitness stalls for the timeout. Each improvement triggers a
 * single-gene-flip neighbourhood search, and better neighbours are added to the population. The
 * winning chromosome is finally written into the data set's class column.
 */
package se.telsatia.mda.model.GA.plsda;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.jgap.Chromosome;
import org.jgap.Configuration;
import org.jgap.Gene;
import org.jgap.Genotype;
import org.jgap.IChromosome;
import org.jgap.InvalidConfigurationException;
import org.jgap.Population;
import org.jgap.event.EventManager;
import org.jgap.impl.BestChromosomesSelector;
import org.jgap.impl.BooleanGene;
import org.jgap.impl.DefaultConfiguration;
import org.jgap.impl.GABreeder;
import org.jgap.impl.StockRandomGenerator;

import se.telsatia.map.common.Threader;
import se.telsatia.map.common.ThreaderWithId;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;
import se.telsatia.map.register.RegisterKeyManager;

public class PlsDaGAInfo extends AbstractAnalysisInfo {

  /**
   * Pairs a column index with its score so that scores can be sorted while remembering where each
   * came from.
   */
  private static class IndexClass {
    int index;
    double value;

    public IndexClass(int index, double value) {
      this.index = index;
      this.value = value;
    }
  }

  /**
   * Holds one BooleanGene per observation as the template of the sample chromosome; it is released
   * at the end of performAnalysis.
   */
  private Gene sampleGenes[];
  private Configuration conf;
  /**
   * Counts generations of the current run.
   */
  private int evolution = 0;

  @Override
  public Object performAnalysis(ProgressManager pManager, Object[] analysisParamsinOut, Properties scriptParam) {
    DataSet dataSet = (DataSet) analysisParamsinOut[0];
    // activation caps the number of PCA-based seed splits per score row through cutoff. The base
    // population size is 20 + 2·20 = 60, and it is raised later by the observation count plus 100.
    final int activation = 20;
    int timeout = 15;
    int maxcomponents = 5;

    final int populationSize = activation + 2 * activation;

    // The script keys "maxcomponents" (PLS component cap, default 5) and "wait" (seconds without
    // improvement before stopping, default 15) override the defaults.
    if (scriptParam != null) {
      if (ScriptHelper.hasKey(scriptParam, "maxcomponents")) {
        maxcomponents = ScriptHelper.getPropertyInt(scriptParam, "maxcomponents");
      }
      if (ScriptHelper.hasKey(scriptParam, "wait")) {
        timeout = ScriptHelper.getPropertyInt(scriptParam, "wait");
      }
    }

    // Clears JGAP's global configuration state so that a new DefaultConfiguration can be built on
    // each run.
    Configuration.reset();

    final ThreadFitnessFunction threadFitnessFunction = new ThreadFitnessFunction(pManager, dataSet, maxcomponents);
    Genotype population;
    final int csize;
    final int cutoff;
    final AbstractDataMatrix x;
    try {
      conf = new DefaultConfiguration();
      // ThreadBreeder replaces the breeder's fitness pass with one that runs through
      // ThreaderWithId.
      conf.setBreeder(new ThreadBreeder());
      conf.setFitnessFunction(threadFitnessFunction);

      csize = threadFitnessFunction.getClassSize();
      cutoff = Math.min(csize, activation);
      sampleGenes = new Gene[csize];
      int index = 0;
      for (int i = 0; i < csize; i++) {
        sampleGenes[index++] = new BooleanGene(conf);
      }

      Chromosome chromosome = new Chromosome(conf, sampleGenes);
      x = dataSet.getMatrix(0);

      conf.setSampleChromosome(chromosome);
      conf.setPreservFittestIndividual(true);
      conf.setKeepPopulationSizeConstant(false);
      // The population size is 60 + N + 100, so with N = 30 observations it is 190.
      conf.setPopulationSize(populationSize + x.getN() + 100);
      conf.setSampleChromosome(chromosome);

      // Selects the best chromosomes at rate 1.0 and rejects duplicate chromosomes, so identical
      // splits do not crowd the population.
      BestChromosomesSelector bestChromsSelector = new BestChromosomesSelector(conf, 1.0d);
      bestChromsSelector.setDoubletteChromosomesAllowed(false);
      conf.addNaturalSelector(bestChromsSelector, true);
      conf.setRandomGenerator(new StockRandomGenerator());
      conf.setEventManager(new EventManager());
      population = Genotype.randomInitialGenotype(conf);

    } catch (InvalidConfigurationException e) {
      throw new RuntimeException(e);
    }

    // seed the population with splits along sorted PCA scores and with prefix splits
    {
      final Population pops = population.getPopulation();
      // A 3-component PCA is built only to order the seed splits, and it is deleted once seeding
      // ends.
      final AbstractModel pca = dataSet.createModel(pManager, "PCA", Double.valueOf(3));
      final ModelMatrix t = pca.getScores();

      int activeplace = 0;
      for (int row = 0; row < t.getN(); row++) {
        final List<IndexClass> tret = new ArrayList<>(t.getK());
        for (int i = 0; i < t.getK(); i++) {
          final double val = t.getValue(row, i);
          tret.add(new IndexClass(i, val));
        }

        Collections.sort(tret, (l, r) -> Double.compare(l.value, r.value));
        // split spaces cutoff thresholds evenly over the sorted list. With 30 entries and cutoff
        // 20, split is about 1.43, so pos runs 1, 2, 4, and so on. Entries sorted above pos get
        // true and the rest get false.
        final double split = tret.size() / (double) (cutoff + 1);
        for (int i = 0; i < cutoff; i++) {
          // test splitting into two groups
          final IChromosome chrom = pops.getChromosome(activeplace++);
          final Gene[] g = chrom.getGenes();

          final int pos = (int) (split * (i + 1));
          for (int j = 0; j < csize; j++) {
            g[tret.get(j).index].setAllele(j > pos);
          }
        }
      }
      pca.delete();

      // For prefix splits, chromosome j marks the first j observations true for j = 1 to N-1, so
      // every cut in data order is tried.
      for (int j = 1; j < x.getN(); j++) {
        final IChromosome chrom = pops.getChromosome(activeplace++);
        final Gene[] g = chrom.getGenes();
        for (int k = 0; k < g.length; k++) {
          g[k].setAllele(k < j);
        }
      }
    }

    // Starts the clock that the fitness function's log uses for elapsed and average time.
    threadFitnessFunction.resetTime();
    // The default thread count is set to 1 during evolution and restored to -1 afterwards;
    // traverseFittestChromosome passes its own thread count.
    Threader.setDefaultNoThreads(1);

    {
      pManager.setMaximumAndReset(100);
      pManager.setInfoText("Evaluating best PLS-DA separation (Approx 1 min)");

      double fittest = 0;
      long delay = System.currentTimeMillis();
      // Runs up to 800 generations. fittest tracks the best fitness seen, and delay holds the time
      // of the last improvement.
      for (evolution = 0; evolution < 100 * 8; evolution++) {
        population.evolve();

        IChromosome fittest2 = population.getFittestChromosome();
        final double val = fittest2.getFitnessValueDirectly();
        if (fittest < val) {
          fittest = val;

          // On each improvement, the single-flip neighbours of the new best are tried, and better
          // ones are added before the next generation.
          traverseFittestChromosome(threadFitnessFunction, population.getPopulation(), fittest2);
          delay = System.currentTimeMillis();
        }

        // Stops when there has been no improvement for timeout seconds, which is 15 s by default.
        if (System.currentTimeMillis() - delay > timeout * 1000) {
          System.out.println("Not enough progress was made after initial delay");
          break;
        }
      }
    }

    Threader.setDefaultNoThreads(-1);
    // Writes the best split into the "Type" class column and reruns the transformation so the data
    // set keeps the result. cleanUp then deletes the per-worker PLS models.
    PlsDaGAHelper.setClasses(pManager, dataSet, threadFitnessFunction.getIcc(), population.getFittestChromosome());

    threadFitnessFunction.cleanUp();
    sampleGenes = null;

    conf = null;
    return null;
  }

  @Override
  public boolean supportParam(Object[] analysisParamsinOut) {
    // The analysis is offered only under a development license.
    return RegisterKeyManager.isTelsatiaDevelopmentLicense();
  }

  @Override
  public String toString() {
    return "GAPLSDA";
  }

  protected class ThreadBreeder extends GABreeder {
    /**
     * Computes fitness for each chromosome through ThreaderWithId. Each chromosome's application
     * data is set to the worker id, so ThreadFitnessFunction uses that worker's own holder and
     * model. getFitnessValue caches the result on the chromosome. With a bulk fitness function
     * configured, nothing is evaluated here.
     */
    protected void updateChromosomes(final Population a_pop, final Configuration a_config) {
      final int populationsize = a_pop.size();
      final boolean isBulk = a_config.getBulkFitnessFunction() != null;

      if (!isBulk) {
        new ThreaderWithId() {
          @SuppressWarnings("synthetic-access")
          @Override
          protected void doOp(int id, List<Integer> todo) {
            for (Integer i : todo) {
              IChromosome chromosom = a_pop.getChromosome(i);
              chromosom.setApplicationData(id);

              // Calculate fitness for all chromosomes.
              // -----------------------------------------------
              chromosom.getFitnessValue();
            }
          }
        }.execute(populationsize);
      }
    }
  }

  /**
   * Runs a local search around the new best. Each worker owns one clone tagged with its id, and
   * for each gene index handed to it, it flips that gene and re-evaluates. If the fitness beats
   * the best, a copy is added to the population. The gene is then flipped back so the clone
   * matches the best again for the next index.
   */
  private void traverseFittestChromosome(ThreadFitnessFunction threadFitnessFunction, Population population,
      IChromosome fittest2) {
    final double bfitness = fittest2.getFitnessValueDirectly();

    final int threads = Runtime.getRuntime().availableProcessors();
    final IChromosome cloneChromome[] = new IChromosome[threads];
    for (int i = 0; i < cloneChromome.length; i++) {
      cloneChromome[i] = (IChromosome) fittest2.clone();
      cloneChromome[i].setApplicationData(i);
    }
    new ThreaderWithId(threads) {
      @SuppressWarnings("synthetic-access")
      @Override
      protected void doOp(int id, List<Integer> todo) {
        for (Integer chrom : todo) {
          final IChromosome best = cloneChromome[id];

          // Reset fitness value of current chromosome to be sure it will
          // be re-calculated.
          // -------------------------------------------------------------
          best.resetAge();
          // A fitness of -1 clears the cached value so that getFitnessValue recomputes it.
          best.setFitnessValueDirectly(-1d);

          BooleanGene gene = (BooleanGene) best.getGene(chrom);

          final Boolean v = (Boolean) gene.getAllele();
          gene.setAllele(!v);

          if (best.getFitnessValue() > bfitness) {
            // Clone instance to avoid having more than one reference to same
            // chromosome instance.
            // ----------------------------------------------------------------
            final IChromosome copy = (IChromosome) cloneChromome[id].clone();
            // Workers add to the shared population concurrently, so the adds are serialized on it.
            synchronized (population) {
              population.addChromosome(copy);
            }
          }
          gene.setAllele(v);
        }
      }
    }.execute(fittest2.size());

  }

}
