package com.selreto.statistics;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.NotInDomainException;
import com.selreto.Table;

/** The Kullback-Leibler divergence between two distributions over the same variables. */
public final class KullbackLeibler {

    private KullbackLeibler() {
    }

    /**
     * KL(p || q) = sum of p log(p / q). Throws {@link NotInDomainException} where q is 0 and p is
     * not, because the divergence is then infinite.
     */
    public static double divergence(Distribution p, Distribution q, LogarithmBase base) {
        if (p instanceof CLGaussian || q instanceof CLGaussian) {
            throw new UnsupportedOperationException("pending");
        }
        Table pt = p.getTable();
        Table qt = q.getTable();
        double sum = 0;
        for (int i = 0; i < pt.size(); i++) {
            double pv = pt.get(i);
            if (pv == 0) {
                continue;
            }
            double qv = qt.get(i);
            if (qv == 0) {
                throw new NotInDomainException();
            }
            sum += pv * Math.log(pv / qv);
        }
        return sum;
    }
}
