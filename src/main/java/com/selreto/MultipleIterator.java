package com.selreto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class allows for efficient iteration over multiple configurations of
 * states for multiple variables sets.
 * 
 * For example if you have 4 binary variables X, Y, Z, W and you have 2
 * potentials, one with X and Y, the other with X and Z. You can get
 * iterate over the variables X, Y, Z and W in the correct order and update
 * each potential efficiently.
 */
public final class MultipleIterator
{
   /**
    * Static members only, so no instances are created.
    */
   private MultipleIterator()
   {
   }

   public interface Combination
   {
      void execute();
   }

   /**
    * Iterate over the union of multiple subsets of variables strategically to
    * generate variable context combinations.
    * 
    * @param subsets
    *           The subsets.
    * @param subsetRows
    *           Array for storing row numbers of subsets (length must be greater
    *           or equal to the number of subsets).
    * @param combination
    *           The code to execute for each combination of variables.
    */
   public static void iterate(final VariableContextCollection[] subsets, final int[] subsetRows, final Combination combination)
   {
      // get supersetVariables
      final Map<Integer, Boolean> set = new HashMap<Integer, Boolean>();

      final List<VariableContext> distinct = new ArrayList<VariableContext>();
      Network network = null;
      int numNodes = 0;

      // Variable/time pairs are de-duplicated across all subsets, and the first context seen for
      // each key is kept.
      for (VariableContextCollection subset : subsets)
      {
         for (int c = 0; c < subset.size(); c++)
         {
            final VariableContext context = subset.get(c);
            final Variable v = context.getVariable();
            final Integer time = context.getTime();

            if (network == null)
            {
               // The network and its variable count come from the first context and are needed to
               // build the combined keys.
               network = v.getNode().getNetwork();
               numNodes = network.getVariables().size();
            }
            else
            {
               if (v.getNode() == null)
               {
                  throw new UnsupportedOperationException("Method does not support variables that do not belong to a network.");
               }
               else if (v.getNode().getNetwork() != network)
               {
                  throw new IllegalStateException("Variables from different networks not supported.");
               }
            }

            final int key = NetworkSerializer.contextIndex(v, time, numNodes);
            if (!set.containsKey(key))
            {
               distinct.add(context);
               set.put(key, true);
            }
         }
      }

      VariableContext[] contexts = distinct.toArray(new VariableContext[distinct.size()]);

      // Sorting gives the superset a fixed order, and the odometer below advances the last
      // variable fastest.
      NetworkSerializer.sortContexts(contexts);

      final VariableContextCollection supersetVariables = new VariableContextCollection(contexts, false);

      iterate(supersetVariables, subsets, subsetRows, combination);
   }

   /**
    * Iterate over multiple subsets of variables to generate variable context
    * combinations.
    * @param supersetVariables The superset variables. All subsets must be subsets of supersetVariables.
    * @param subsets The subset variables.
    * @param subsetRows Array for storing row numbers of subsets.
    * @param combination The code to execute for each combination of variables.
    */
   public static void iterate(final VariableContextCollection supersetVariables, final VariableContextCollection[] subsets, final int[] subsetRows, final Combination combination)
   {

      if (supersetVariables == null)
      {
         throw new NullPointerException("supersetVariables");
      }

      if (subsets == null)
      {
         throw new NullPointerException("subsets");
      }

      if (subsetRows == null)
      {
         throw new NullPointerException("subsetRows");
      }

      final int numVariables = supersetVariables.size();
      final int numSubsets = subsets.length;

      // Every entry is zeroed, including any beyond numSubsets. subsetRows must have at least
      // numSubsets entries, or the updates below go out of bounds.
      for (int k = 0; k < subsetRows.length; k++)
      {
         subsetRows[k] = 0;
      }

      // With no variables there is exactly one combination, the empty one, so the callback runs
      // once with all rows 0.
      if (numVariables == 0)
      {
         // simple case: there are no variables, so no need to enumerate, execute
         // once
         combination.execute();
         return;
      }

      final int[] upperBounds = new int[numVariables];
      final int[][] increments = new int[numSubsets][];
      final int[][] end = new int[numSubsets][];

      for (int k = 0; k < numSubsets; k++)
      {
         increments[k] = new int[numVariables];
         end[k] = new int[numVariables];
      }

      for (int index = numVariables - 1; index >= 0; index--)
      {
         final VariableContext context = supersetVariables.get(index);
         upperBounds[index] = context.getVariable().getStates().size() - 1;

         // calculate cycles
         final Variable v = context.getVariable();
         final Integer time = context.getTime();

         for (int subsetIndex = 0; subsetIndex < numSubsets; subsetIndex++)
         {
            final VariableContextCollection subset = subsets[subsetIndex];
            final int subsetSize = subset.size();

            final int n = subset.indexOf(v, time);

            // is this variable/time context in subset?
            if (n >= 0)
            {
               int multiplier = 1;
               // The stride of a variable in a subset is the product of the state counts of the
               // variables after it in that subset's order. Example: subset (X,Y) with X 2 states
               // and Y 3 states gives increments X=3, Y=1 and ends X=3, Y=2, so row = 3*x + y.
               for (int x2 = subsetSize - 1; x2 > n; x2--)
               {
                  final Variable vx2 = subset.get(x2).getVariable();
                  multiplier *= vx2.getStates().size();
               }

               // A superset variable that is absent from a subset keeps increment and end 0, so it
               // never moves that subset's row.
               increments[subsetIndex][index] = multiplier;
               end[subsetIndex][index] = multiplier * upperBounds[index];
            }
         }
      }

      // The callback runs once per combination, which is the product of all state counts.
      // subsetRows holds the current row of each subset only during each call.
      final int[] odometer = new int[numVariables];
      while (true)
      {
         // call code
         combination.execute();

         // increment counter circuit
         int failedIndex = numVariables - 1;
         while ((failedIndex >= 0))
         {
            final int x1 = odometer[failedIndex];
            // When a digit wraps from its maximum back to 0, subtracting end undoes its full
            // contribution before the carry moves to the previous digit. A wrap at index 0 means
            // every combination has been visited.
            if (x1 == upperBounds[failedIndex])
            {
               // overflow, zero and move to next column
               if (failedIndex == 0)
               {
                  // finished
                  return;
               }
               else
               {
                  odometer[failedIndex] = 0;
                  // fall back
                  for (int k = 0; k < numSubsets; k++)
                  {
                     subsetRows[k] -= end[k][failedIndex];
                  }
                  failedIndex--;
               }
            }
            else
            {
               // increment last column
               odometer[failedIndex]++;
               for (int k = 0; k < numSubsets; k++)
               {
                  // Rows are updated incrementally by stride instead of being recomputed for each
                  // combination.
                  subsetRows[k] += increments[k][failedIndex];
               }
               break;
            }
         }
      }

   }
}
