package com.selreto.learning.structure;

import java.util.ArrayList;

/**
 * The link constraints of a structural learning run.
 */
public final class LinkConstraintCollection extends ArrayList<LinkConstraint>
{
}
