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
     * KL(p || q) = sum of p log(p / q). For conditional linear Gaussians (without tails) each
     * discrete row adds p(row) times the divergence of its Gaussians. Throws
     * {@link NotInDomainException} where the divergence is not finite: q is 0 where p is not, or
     * a covariance is not positive definite.
     */
    public static double divergence(Distribution p, Distribution q, LogarithmBase base) {
        Table pt = p.getTable();
        Table qt = q.getTable();
        double sum = 0;
        for (int row = 0; row < pt.size(); row++) {
            double pv = pt.get(row);
            if (pv == 0) {
                continue;
            }
            double qv = qt.get(row);
            if (qv == 0) {
                throw new NotInDomainException();
            }
            sum += pv * Math.log(pv / qv);
            if (p instanceof CLGaussian) {
                sum += pv * gaussian((CLGaussian) p, (CLGaussian) q, row);
            }
        }
        return sum;
    }

    /** KL between the Gaussians of one row: (tr(Sq^-1 Sp) + d' Sq^-1 d - k + ln |Sq| - ln |Sp|) / 2. */
    private static double gaussian(CLGaussian p, CLGaussian q, int row) {
        int k = p.getSortedContinuousHead().size();
        double[][] lp = cholesky(p, row, k);
        double[][] lq = cholesky(q, row, k);
        double value = -k;
        for (int i = 0; i < k; i++) {
            value += 2 * Math.log(lq[i][i]) - 2 * Math.log(lp[i][i]);
        }
        double[] d = new double[k];
        for (int i = 0; i < k; i++) {
            d[i] = q.getMean(row, i) - p.getMean(row, i);
        }
        value += dot(solve(lq, d));
        // tr(Sq^-1 Sp) = the squared Frobenius norm of Lq^-1 Lp
        for (int j = 0; j < k; j++) {
            double[] column = new double[k];
            for (int i = 0; i < k; i++) {
                column[i] = lp[i][j];
            }
            value += dot(solve(lq, column));
        }
        return value / 2;
    }

    /** The lower triangular L with L L' the covariance of the row. */
    private static double[][] cholesky(CLGaussian g, int row, int k) {
        double[][] l = new double[k][k];
        for (int i = 0; i < k; i++) {
            for (int j = 0; j <= i; j++) {
                double s = g.getCovariance(row, i, j);
                for (int m = 0; m < j; m++) {
                    s -= l[i][m] * l[j][m];
                }
                if (i == j) {
                    if (!(s > 0)) {
                        throw new NotInDomainException();
                    }
                    l[i][i] = Math.sqrt(s);
                } else {
                    l[i][j] = s / l[j][j];
                }
            }
        }
        return l;
    }

    /** Solves L y = b by forward substitution. */
    private static double[] solve(double[][] l, double[] b) {
        double[] y = new double[b.length];
        for (int i = 0; i < b.length; i++) {
            double s = b[i];
            for (int m = 0; m < i; m++) {
                s -= l[i][m] * y[m];
            }
            y[i] = s / l[i][i];
        }
        return y;
    }

    private static double dot(double[] v) {
        double s = 0;
        for (double x : v) {
            s += x * x;
        }
        return s;
    }
}
