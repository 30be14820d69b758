/*
 * Accumulates weighted counts from a Table over two chosen variables x and y, grouped by every
 * configuration of the table's remaining variables. The constructor sizes all the arrays, then
 * walks each row once with a TableIterator. It turns the other variables' states into one
 * configuration number and adds the row's weighted value to the joint, per-x, per-y and
 * per-configuration totals. The getters read these totals by x state, y state and configuration.
 */
package com.selreto.learning.structure;

import com.selreto.Table;
import com.selreto.TableIterator;

/** 
 * Counts of joint variable states for all settings of all configuration variables
 * 
 */
class PairStatistics
{
    public int getXStates() { return this.xStates; }
    public int getYStates() { return this.yStates; }
    
    public int getConfigCount() { return this.configCount; }

    public double getJointCount(int x, int y, int config)
    {
        return this.jointCounts[config][x][y];
    }

    public double getXConfigCount(int x, int config)
    {
        return this.xConfigCounts[config][x];
    }

    public double getYConfigCount(int y, int config)
    {
        return this.yConfigCounts[config][y];
    }

    public double getConfigTotal(int config)
    {
        return this.configTotals[config];
    }

    private Table table;
    private int xIndex;
    private int yIndex;
    private int configCount;
    private int xStates;
    private int yStates;
    // config -> x -> y -> totals
    private double[][][] jointCounts;
    
    private double[][] xConfigCounts;
    private double[][] yConfigCounts;
    
    private double[] xCounts;
    private double[] yCounts;
    
    private double[] configTotals;

    public PairStatistics(Table table,int xIndex,int yIndex,double weight)
    {
        if (table==null)
        {
            throw new NullPointerException();
        }
        // xIndex and yIndex are positions in table.getSortedVariables(), and each must be in
        // range.
        if (xIndex<0 || xIndex>=table.getSortedVariables().size())
        {
            throw new IllegalArgumentException();
        }
        if (yIndex<0 || yIndex>=table.getSortedVariables().size())
        {
            throw new IllegalArgumentException();
        }
        this.table = table;
        this.xIndex = xIndex;
        this.yIndex = yIndex;
        
        // initialize
        this.xStates = table.getSortedVariables().get(this.xIndex).getVariable().getStates().size();
        this.yStates = table.getSortedVariables().get(this.yIndex).getVariable().getStates().size();
        int[] configIndexes = new int[table.getSortedVariables().size() - 2];
        int[] configStride = new int[configIndexes.length];
        
        int target = 0;
        configCount = 1;
        for (int i=0;i<table.getSortedVariables().size();i++)
        {
            if (i==xIndex || i==yIndex)
            {
                continue;
            }
            int states = table.getSortedVariables().get(i).getVariable().getStates().size();
            // These are mixed-radix strides: each remaining variable's stride is the product of
            // the state counts before it. For example, remaining variables with 2 and 3 states get
            // strides 1 and 2, and configCount becomes 6.
            configStride[target] = configCount;
            configCount *= states;
            configIndexes[target] = i;
            target++;
        }
        
        this.jointCounts = new double[configCount][][];
        this.configTotals = new double[configCount];
        this.xCounts = new double[xStates];
        this.yCounts = new double[yStates];
        this.xConfigCounts = new double[configCount][];
        this.yConfigCounts = new double[configCount][];
        // Each configuration gets its own x-by-y joint block plus per-x and per-y totals.
        for (int config=0;config<configCount;config++)
        {
            this.jointCounts[config] = new double[xStates][];
            this.xConfigCounts[config] = new double[xStates];
            this.yConfigCounts[config] = new double[yStates];
            for (int xstate=0;xstate<xStates;xstate++)
            {
                this.jointCounts[config][xstate] = new double[yStates];
            }
        }
        
        // compute
        TableIterator iterator = new TableIterator(table,table.getSortedVariables());
        int[] stateIndexes = new int[table.getSortedVariables().size()];
        for (int row=0;row<table.size();row++)
        {
            // States are read before the value and the iterator is advanced only at the end of the
            // row, so each row's states and value match.
            iterator.getStates(stateIndexes);
            int xState = stateIndexes[xIndex];
            int yState = stateIndexes[yIndex];
            
            int configValue = 0;
            for (int i=0;i<configIndexes.length;i++)
            {
                // For example, with strides 1 and 2, states 1 and 2 give configuration 1*1+2*2=5.
                configValue += stateIndexes[configIndexes[i]]*configStride[i];
            }
            
            // weight scales every row, so a weight of 0.5 halves every total.
            double value = weight * iterator.getValue();
            this.configTotals[configValue] += value;
            this.xCounts[xState] += value;
            this.yCounts[yState] += value;
            this.xConfigCounts[configValue][xState] += value;
            this.yConfigCounts[configValue][yState] += value;
            this.jointCounts[configValue][xState][yState] += value;            
            
            iterator.increment();
        }        
    }
    
    public int getXIndex() { return this.xIndex; }   
    public int getYIndex() { return this.yIndex; }   
    
    public Table getTable(){ return this.table;}
    
}
