/*
 * Orders IntrusiveListNode entries by their ParentCounter values through ParentCounter.compare;
 * elements of any other type fail the casts.
 */
package com.selreto.inference;

import java.util.Comparator;

final class CandidateComparator implements Comparator {

    @Override
    public final int compare(Object left, Object right){

        IntrusiveListNode nodeA = (IntrusiveListNode)left;
        IntrusiveListNode nodeB = (IntrusiveListNode)right;

        ParentCounter a = (ParentCounter)nodeA.value;
        ParentCounter b = (ParentCounter)nodeB.value;

        return ParentCounter.compare(a,b);

    }

}
