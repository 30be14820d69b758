package com.selreto.learning.parameters;

import com.selreto.Variable;

import java.util.ArrayList;
import java.util.List;

final class VariableFamily {

    public Variable h;
    public List<Variable> sortedParents;
    public List<Variable> sortedChildren;

    /**
     * h stays null until assigned, and both lists start empty.
     */
    public VariableFamily() {
        super();
        this.h = null;
        this.sortedParents = new ArrayList<Variable>();
        this.sortedChildren = new ArrayList<Variable>();

    }
}
