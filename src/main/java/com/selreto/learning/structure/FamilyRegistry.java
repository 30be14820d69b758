/*
 * Records which families were added for each pair of timed variables, keyed through PairMap by
 * variable index and time, so a pair is found in either order. isAddable reports whether a pair
 * has no recorded family, with any discrete end having at least two states. hasNoFamilies applies
 * that test across the variables of two node groups.
 */
package com.selreto.learning.structure;

import com.selreto.Network;
import com.selreto.Variable;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.List;

/** 
 * DSep family status
 * 
 */
final class FamilyRegistry
{
    /**
     * Lists of families keyed by variable i,time,j,time
     */
    private final PairMap<List<Family>> families;
    
    /**
     * Returned for any pair with no entry, so callers get an empty list instead of null.
     */
    private static final List<Family> noFamilies = new ArrayList<Family>();

    public FamilyRegistry(Network bbn)
    {
        this.families = new PairMap<List<Family>>(bbn.getVariables().size());
    }
   
    public final void add(Family family)
    {
        List<Family> familyList = this.families.get(family.getX().getVariable().getIndex(),family.getX().getTime(),family.getY().getVariable().getIndex(),family.getY().getTime());
        
        if (familyList==null)
        {
            familyList = new ArrayList<Family>();
            this.families.put(family.getX().getVariable().getIndex(),family.getX().getTime(),family.getY().getVariable().getIndex(),family.getY().getTime(), familyList);
        }
        
        familyList.add(family);
    }    
    
    /**
     * Returns true as soon as some variable of xNodeDef and some variable of yNodeDef form an
     * addable pair. It returns false when none do or either group has no variables.
     */
    public final boolean hasNoFamilies(NodeGroup2 xNodeDef,Integer xTime,NodeGroup2 yNodeDef,Integer yTime)
    {
        for (Variable x:xNodeDef.getVariables())
        {
            for (Variable y:yNodeDef.getVariables())
            {        
                if (isAddable(x,xTime,y,yTime))
                {
                    return true;
                }
            }
        }
        return false;
    }    
    
    public final boolean isAddable(Variable x,Integer xTime,Variable y,Integer yTime)
    {         
        // discrete variables with fewer than two states are never addable
        if (x.getValueType()==VariableValueType.DISCRETE && x.getStates().size()<2)
        {
            return false;
        }
        if (y.getValueType()==VariableValueType.DISCRETE && y.getStates().size()<2)
        {
            return false;
        }
        // A pair is addable only while no family is recorded for it. After one add for that pair,
        // it stays unaddable.
        List<Family> existingFamilies = getFamilies(x,xTime,y,yTime);
        if (existingFamilies.size()==0)
        {
            return true;
        }
        return false;
    }
    
    public final List<Family> getFamilies(Variable x,Integer xTime,Variable y,Integer yTime)
    {
        List<Family> families = this.families.get(x.getIndex(),xTime,y.getIndex(),yTime);
        if (families!=null)
        {
            return families;
        }
        else
        {
            return noFamilies;
        }
    }

}
