package com.selreto.learning.parameters;

import com.selreto.Variable;

import java.util.ArrayList;
import java.util.List;

final class VariableFamily {

    public Variable variable;
    public List<Variable> parents;
    public List<Variable> children;

    /**
     * variable stays null until assigned, and both lists start empty.
     */
    public VariableFamily() {
        super();
        this.variable = null;
        this.parents = new ArrayList<Variable>();
        this.children = new ArrayList<Variable>();

    }
}
