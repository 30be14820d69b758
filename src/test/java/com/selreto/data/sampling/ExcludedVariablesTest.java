/*
 * Checks that the exclusion list of DataSamplingOptions counts repeats. A variable added twice
 * stays excluded after one copy is removed, and stops being excluded only once its last copy is
 * overwritten by set.
 */
package com.selreto.data.sampling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.selreto.Variable;

public class ExcludedVariablesTest {

    @Test
    public void aVariableListedTwiceStaysExcludedUntilBothGo() {
        Variable a = new Variable("A", 2), b = new Variable("B", 2);
        ExcludedVariables excluded = new DataSamplingOptions().getMissingDataExclusions();
        excluded.add(a);
        excluded.add(a);
        excluded.add(b);
        excluded.remove(0);
        assertTrue(excluded.contains(a));
        excluded.set(0, b);
        assertFalse(excluded.contains(a));
        assertTrue(excluded.contains(b));
    }
}
