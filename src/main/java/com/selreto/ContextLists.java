package com.selreto;

import java.util.List;

/** The discrete, continuous head and continuous tail contexts of a distribution. */
final class ContextLists {

    public List<VariableContext> discrete;
    public List<VariableContext> heads;
    public List<VariableContext> tails;
}
