/*
 * Drives parameter-learning initialization through a Distributer: each instance method writes a
 * phase name and its inputs into the distributer's configuration, calls distribute, checks that
 * the returned reader holds the expected key and reads the result. The static methods use the same
 * keys from the other side: the learnParameters variants read inputs, build an EvidenceCursor over
 * the data and write one partial result, while sumArrays, mergeMemberships, collectDistributions
 * and initializeRandomly fold a cursor of partial results into one. The keys pair scores with
 * learnParametersSummed and sumArrays, sampleWithPrior with learnParametersSeeded and
 * collectDistributions, toStatistics with learnParameters and mergeMemberships, and sample with
 * learnParametersRandomized and initializeRandomly.
 */
package com.selreto.learning.parameters;

import com.selreto.Distributer;
import com.selreto.NameValuesReader;
import com.selreto.NameValuesWriter;
import com.selreto.Network;
import com.selreto.WriteStreamAction;
import com.selreto.data.EvidenceReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.xml.stream.XMLStreamException;

final class SharedParameterLearner
  implements ParameterModel
{
  /**
   * Carries each request; its configuration receives the phase and the inputs before distribute is
   * called, so those writes must come first.
   */
  private Distributer<DistributerContext> distributer;
  /**
   * Groups used to encode and decode every count array and statistic sent to or received from the
   * distributer.
   */
  private VariableGroup[] groups;
  
  /**
   * Reads the counts that toStatistics writes, builds start parameters per group, passes both
   * through an EvidenceCursor to accumulateStats, and writes the weighted statistics under the key
   * that mergeMemberships reads.
   */
  static void learnParameters(Network network, 
                              EvidenceReader data, 
                              InitialStatistics initialStatistics, 
                              DistributionIndex distributionIndex, 
                              ParameterStatistics statistics,
                              ParameterLearningOptions options,
                              NameValuesReader config,
                              NameValuesWriter state) {
    VariableGroup[] groups = ParameterLearningUtils.collectVariableGroups(network, initialStatistics, distributionIndex, statistics, options);
    Double[][][] counts = ParameterLearningUtils.readSufficientCounts("23649F1A-12C0-444F-824D-CF54B145E8C3", config, groups);
    // The last argument is true only when the configured initialization method is CLUSTERING.
    GroupInitialization[] start = ParameterLearningUtils.buildStartParameters(groups, initialStatistics, statistics, options.getInitialization().getMethod() == InitializationMethod.CLUSTERING);
    EvidenceCursor cursor = new EvidenceCursor(network, data, start);
    WeightedValues[][] accumulated = ParameterLearningUtils.accumulateStats(cursor, counts);
    ParameterLearningUtils.writeDistributionStats("868A3087-BAAE-4AFD-A683-89511B79A9CC", accumulated, state, groups);
  }
  
  /**
   * Reads the counts and prior weights that sampleWithPrior writes, takes per-group state counts,
   * and calls sampleByWeight over the evidence with the given Random; the new counts go under the
   * key that collectDistributions concatenates.
   */
  static void learnParametersSeeded(Network network, 
                                    EvidenceReader data, 
                                    InitialStatistics initialStatistics, 
                                    DistributionIndex distributionIndex, 
                                    ParameterStatistics statistics, 
                                    ParameterLearningOptions options, 
                                    Random rand, 
                                    NameValuesReader og, 
                                    NameValuesWriter s) {
    VariableGroup[] groups = ParameterLearningUtils.collectVariableGroups(network, initialStatistics, distributionIndex, statistics, options);
    Double[][][] counts = ParameterLearningUtils.readSufficientCounts("23649F1A-12C0-444F-824D-CF54B145E8C3", og, groups);
    double[] prior = ParameterLearningUtils.readDoubleArray("2AA73922-274E-4514-A572-0AB8D1894C68", og);
    GroupInitialization[] start = ParameterLearningUtils.buildStartParameters(groups, initialStatistics, statistics, options.getInitialization().getMethod() == InitializationMethod.CLUSTERING);
    EvidenceCursor cursor = new EvidenceCursor(network, data, start);
    int[] sizes = ParameterLearningUtils.stateCounts(groups);
    Double[][][] newCount = ParameterLearningUtils.sampleByWeight(cursor, sizes, rand, counts, prior);
    ParameterLearningUtils.writeSufficientCounts("F7AE8DC1-B08A-443C-B0EE-90C61C696998", newCount, s, groups);
  }
  
  /**
   * Reads the counts that scores writes, passes them with per-group state counts to sumWeights
   * over the evidence, and writes the resulting double array under the key that sumArrays adds up
   * element by element.
   */
  static void learnParametersSummed(Network network, 
                                    EvidenceReader data, 
                                    InitialStatistics initialStatistics, 
                                    DistributionIndex distributionIndex, 
                                    ParameterStatistics statistics, 
                                    ParameterLearningOptions options, 
                                    NameValuesReader og, 
                                    NameValuesWriter s) {
    VariableGroup[] groups = ParameterLearningUtils.collectVariableGroups(network, initialStatistics, distributionIndex, statistics, options);
    Double[][][] counts = ParameterLearningUtils.readSufficientCounts("23649F1A-12C0-444F-824D-CF54B145E8C3", og, groups);
    GroupInitialization[] start = ParameterLearningUtils.buildStartParameters(groups, initialStatistics, statistics, options.getInitialization().getMethod() == InitializationMethod.CLUSTERING);
    EvidenceCursor cursor = new EvidenceCursor(network, data, start);
    int[] sizes = ParameterLearningUtils.stateCounts(groups);
    double[] sum = ParameterLearningUtils.sumWeights(cursor, sizes, counts);
    ParameterLearningUtils.writeDoubles("1BBD4667-97B0-4A76-8361-25B78ED85D8A", s, sum);
  }
  
  /**
   * Draws an initial random sample from the data and writes it to the given writer.
   */
  public static void learnParametersRandomized(Network network, 
                                        EvidenceReader data, 
                                        InitialStatistics initialStatistics, 
                                        DistributionIndex distributionIndex,
                                        ParameterStatistics statistics,
                                        ParameterLearningOptions options,
                                        Random rand,
                                        NameValuesWriter s) {
    // Unlike the other variants, this one reads nothing from a configuration: the sample depends
    // only on the evidence and rand, and is written under the key that initializeRandomly reads
    // back.
    VariableGroup[] groups = ParameterLearningUtils.collectVariableGroups(network, initialStatistics, distributionIndex, statistics, options);
    GroupInitialization[] start = ParameterLearningUtils.buildStartParameters(groups, initialStatistics, statistics, options.getInitialization().getMethod() == InitializationMethod.CLUSTERING);
    EvidenceCursor cursor = new EvidenceCursor(network, data, start);
    Double[][][] counts = ParameterLearningUtils.initialSample(cursor, rand);
    ParameterLearningUtils.writeSufficientCounts("A11F85FE-EDC8-49D5-A31B-E4B70FF21186", counts, s, groups);
  }

  /**
   * Adds the double arrays of all partial results element by element; for example, partials [1, 2]
   * and [3, 4] give [4, 6].
   */
  public static void sumArrays(ResultCursor<NameValuesReader> reader, NameValuesWriter o) {
    double[] sums = null;
    while (reader.hasMore()) {
      InputStream s = reader.getResult().read("1BBD4667-97B0-4A76-8361-25B78ED85D8A");
      try
      {
         double[] partial = ParameterLearningUtils.readDoubleArrayXml(s);
         if (sums == null) {
            // The first partial array becomes the running total and is then updated in place.
            sums = partial;
         } else {
             // Every partial must have the same length as the first; a mismatch throws
             // IllegalStateException.
             if (sums.length != partial.length) {
               throw new IllegalStateException();
             }
             for (int i = 0; i < sums.length; i++) {
               sums[i] += partial[i];
             }
         }
      } finally {
         // The stream is closed even when parsing fails.
         closeQuietly(s);
      }
    }
    // If the cursor yields no results, sums is still null, and the write action is given null.
    final double[] finalSums = sums;
    // The totals are serialized as XML by this action when the writer calls write on it.
    o.write("1BBD4667-97B0-4A76-8361-25B78ED85D8A", new WriteStreamAction() {
      private double[] values = finalSums;
      @Override
      public final void write(OutputStream s) {
        try {
          ParameterLearningUtils.writeDoubleArrayXml(values, s);
        } catch (XMLStreamException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Combines the statistics of all partial results: the first result is kept, and each later one
   * must carry the same values per group and entry, with their weights summed; for example,
   * weights 0.5 and 1.5 over identical values give 2.0.
   */
  public static void mergeMemberships(final VariableGroup[] groups, ResultCursor<NameValuesReader> reader, NameValuesWriter o) {
    WeightedValues[][] combinedStats = null;
    while (reader.hasMore()) {
      NameValuesReader r = reader.getResult();
      WeightedValues[][] partialStats = ParameterLearningUtils.readDistributionStats("868A3087-BAAE-4AFD-A683-89511B79A9CC", r, groups);
      if (combinedStats == null) {
        combinedStats = partialStats;
      } else {
        for (int i = 0; i < groups.length; i++) {
          WeightedValues[] pmfs = combinedStats[i];
          WeightedValues[] pmfs2 = partialStats[i];
          if (pmfs.length != pmfs2.length) throw new IllegalStateException(); // should be the same number
          for (int m = 0; m < pmfs.length; m++) {
            WeightedValues pmf = pmfs[m];
            WeightedValues pmf2 = pmfs2[m];
            // Only the first pmf.getSize() values are compared; two nulls match, while a null
            // against a non-null, or unequal values, throws IllegalStateException.
            for (int k = 0; k < pmf.getSize(); k++) {
              // the values of both partial results must match
              if (pmf.getValue(k) == null ? pmf2.getValue(k) != null : !pmf.getValue(k).equals(pmf2.getValue(k))) {
                throw new IllegalStateException();
              }
            }
            // weights of matching entries are summed
            pmfs[m] = new ValueSequence(pmf.getValues(), pmf.getWeight() + pmf2.getWeight());
          }
        
        }
      }
    }
    ParameterLearningUtils.writeDistributionStats("868A3087-BAAE-4AFD-A683-89511B79A9CC", combinedStats, o, groups);
  }

  /**
   * Concatenates, per group, the count rows of every partial result in cursor order; for example,
   * 2 rows from the first result and 3 from the second give 5 rows for that group.
   */
  public static void collectDistributions(final VariableGroup[] groups, ResultCursor<NameValuesReader> reader, NameValuesWriter o) {
    List<List<Double[]>> tmp = new ArrayList<List<Double[]>>(groups.length);
    for (int i = 0; i < groups.length; i++) {
      tmp.add(new ArrayList<Double[]>());
    }
    while (reader.hasMore()) {
      NameValuesReader r = reader.getResult();
      Double[][][] combinedSentDistributions = ParameterLearningUtils.readSufficientCounts("F7AE8DC1-B08A-443C-B0EE-90C61C696998", r, groups);
      for (int i = 0; i < groups.length; i++) {
        List<Double[]> items = tmp.get(i);
        items.addAll(Arrays.asList(combinedSentDistributions[i]));
      }
    }
    // Unlike sumArrays and mergeMemberships, an empty cursor still yields one array per group,
    // each with zero rows.
    Double[][][] results = new Double[groups.length][][];
    for (int i = 0; i < results.length; i++) {
      List<Double[]> items = tmp.get(i);
      results[i] = items.toArray(new Double[items.size()][]);
    }
    ParameterLearningUtils.writeSufficientCounts("F7AE8DC1-B08A-443C-B0EE-90C61C696998", results, o, groups);
  }

  /**
   * Reservoir-samples across the initial samples of all partial results, with MembershipIterator
   * decoding each result; every item gets weight 1.0, and the two factories build Double[n][] and
   * Double[n][][] arrays of the requested length.
   */
  public static void initializeRandomly(Network network, VariableGroup[] groups, ResultCursor<NameValuesReader> reader, NameValuesWriter o, Random rand) {
    MembershipIterator t = new MembershipIterator(network, groups, reader);
    Double[][][] sample = ParameterLearningUtils.reservoirSample(t, new UnaryFunction() {
          @Override
          public final Object apply(Object items) {
            return 1.0;
          }
        }, 1, rand, 
        new UnaryFunction() {
          @Override
          public final Object apply(Object size) {
            return new Double[(Integer) size][];
          }
        }, new UnaryFunction() {
          @Override
          public final Object apply(Object size) {
            return new Double[(Integer) size][][];
          }
        }
        );
    // Written under the same key the partial results were read from, which sample later reads.
    ParameterLearningUtils.writeSufficientCounts("A11F85FE-EDC8-49D5-A31B-E4B70FF21186", sample, o, groups);
  }

  /**
   * Sets the phase first and then runs distribute; a result without the sample key means the
   * reducer produced nothing, which raises IllegalStateException.
   */
  @Override
  public final Double[][][] sample(Random m) {
    ParameterLearningUtils.writeNamedString("Phase", "PhaseInitializationInitial", distributer.getConfiguration());
    NameValuesReader reader = distributer.distribute(new DistributerContext("Initialization - Initial"));
    if (!reader.contains("A11F85FE-EDC8-49D5-A31B-E4B70FF21186")) {
      throw new IllegalStateException("Initialization - reducer has not been aggregated");
    }
    return ParameterLearningUtils.readSufficientCounts("A11F85FE-EDC8-49D5-A31B-E4B70FF21186", reader, groups);
  }

  /**
   * Writes the phase and the counts into the configuration before distributing, then parses the
   * summed array from the result, closing the stream even if parsing fails.
   */
  @Override
  public final double[] scores(int[] columns, Double[][][] multiValues) {
    ParameterLearningUtils.writeNamedString("Phase", "2E42A61A-A36E-4490-81DD-84499DD64EE7", distributer.getConfiguration());
    ParameterLearningUtils.writeSufficientCounts("23649F1A-12C0-444F-824D-CF54B145E8C3", multiValues, distributer.getConfiguration(), groups);
    NameValuesReader reader = distributer.distribute(new DistributerContext("Initialization - Sum"));
    if (!reader.contains("1BBD4667-97B0-4A76-8361-25B78ED85D8A")) {
      throw new IllegalStateException("Initialization - reducer has not been aggregated");
    }
    InputStream s = reader.read("1BBD4667-97B0-4A76-8361-25B78ED85D8A");
    try
    {
       return ParameterLearningUtils.readDoubleArrayXml(s);
    } finally {
       closeQuietly(s);
    }
  }
  
  /**
   * Closes the stream; an IOException is not swallowed but rethrown wrapped in RuntimeException.
   */
  private static void closeQuietly(InputStream s) {
    try {
      s.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Writes the phase, the counts and the prior weights to the configuration in that order, then
   * distributes and decodes the collected counts, throwing IllegalStateException if they are
   * absent.
   */
  @Override
  public final Double[][][] sampleWithPrior(int[] sizes, Random m, Double[][][] multiValues, double[] priorWeights) {
    ParameterLearningUtils.writeNamedString("Phase", "0E7FF671-5932-45FC-BD6A-3F11D027FAE7", distributer.getConfiguration());
    ParameterLearningUtils.writeSufficientCounts("23649F1A-12C0-444F-824D-CF54B145E8C3", multiValues, distributer.getConfiguration(), groups);
    ParameterLearningUtils.writeDoubles("2AA73922-274E-4514-A572-0AB8D1894C68", distributer.getConfiguration(), priorWeights);
    NameValuesReader reader = distributer.distribute(new DistributerContext("Initialization - new"));
    if (!reader.contains("F7AE8DC1-B08A-443C-B0EE-90C61C696998")) {
      throw new IllegalStateException("Initialization - reducer has not been aggregated");
    }
    return ParameterLearningUtils.readSufficientCounts("F7AE8DC1-B08A-443C-B0EE-90C61C696998", reader, groups);
  }

  /**
   * Follows the same exchange for membership statistics: the counts go out, and the merged
   * weighted values come back decoded with groups.
   */
  @Override
  public final WeightedValues[][] toStatistics(Double[][][] multiValues) {
    ParameterLearningUtils.writeNamedString("Phase", "C9C104D8-C9C4-4ECF-ADC1-11FD057C847A", distributer.getConfiguration());
    ParameterLearningUtils.writeSufficientCounts("23649F1A-12C0-444F-824D-CF54B145E8C3", multiValues, distributer.getConfiguration(), groups);
    NameValuesReader reader = distributer.distribute(new DistributerContext("Initialization - membership"));
    if (!reader.contains("868A3087-BAAE-4AFD-A683-89511B79A9CC")) {
      throw new IllegalStateException("Initialization - reducer has not been aggregated");
    }
    return ParameterLearningUtils.readDistributionStats("868A3087-BAAE-4AFD-A683-89511B79A9CC", reader, groups);
  }

  /**
   * A null distributer is rejected at once; groups is stored as given and is not checked.
   */
  public SharedParameterLearner(Distributer<DistributerContext> distributer, VariableGroup[] groups) {
    if (distributer == null) {
      throw new NullPointerException();
    }
    this.distributer = distributer;
    this.groups = groups;
  }

  /**
   * Adapts a cursor of NameValuesReader results into a cursor of decoded initial samples, decoding
   * one each time hasMore finds another result.
   */
  static final class MembershipIterator
      implements ResultCursor<Double[][][]>
    {
      private ResultCursor<NameValuesReader> reader;
      private VariableGroup[] groups;
      private Double[][][] current;

      public MembershipIterator(Network network, VariableGroup[] groups, ResultCursor<NameValuesReader> reader) {
        this.reader = reader;
        this.groups = groups;
      }

      @Override
      public final void advance() {
        reader.advance();
      }

      /**
       * Moves on and reads the initial sample of the next result, if there is one.
       */
      @Override
      public final boolean hasMore() {
        boolean hasMore = reader.hasMore();
        
        // Decoding happens on every call that finds a result, so getResult returns the latest
        // decoded sample and returns null before the first one.
        if (hasMore) {
          current = ParameterLearningUtils.readSufficientCounts("A11F85FE-EDC8-49D5-A31B-E4B70FF21186", reader.getResult(), groups);
        }
        return hasMore;
      }

      @Override
      public final Double[][][] getResult() {
        return current;
      }
  }
}
