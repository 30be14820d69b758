/*
 * Holder that mapColumns fills with column indexes; unspecified columns stay null.
 */
package com.selreto.data;

final class  ColumnIndexes<TCaseId, TWeight, TTime, TReferences>{
    public TCaseId caseIdIndex;
    public TWeight weightIndex;
    public TTime timeIndex;
    /**
     * One column index per variable reference, in the same order.
     */
    public TReferences referenceIndexes;
}
