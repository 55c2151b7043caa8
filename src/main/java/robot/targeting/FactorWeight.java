/*
 * Immutable pair of a factor estimate and the weight of evidence behind it, set once through the
 * constructor and read through getters; equality and hashing compare both doubles by their bit
 * patterns.
 */
package robot.targeting;

import java.io.Serializable;

/**
 * Value class holding a factor and weight knowing how much a certain latent
 * variable factor contributes to the latent variable.
 */
public final class FactorWeight implements Serializable {

    /**
     * Contribution of a factor to the latent variable and statistical weight
     * reflecting uncertainty.
     */
    private double factor;
    /**
     * Factor weight reflecting uncertainty
     */
    private double weight;

    /**
     * Leaves both factor and weight at 0.0.
     */
    public FactorWeight() {
        super();
    }

    public FactorWeight(final double factor, final double weight) {
        this.factor = factor;
        this.weight = weight;
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        // The label reads FactorAndWeight rather than the class name, so searches through log
        // output must use that text.
        builder.append("FactorAndWeight [factor=");
        builder.append(factor);
        builder.append(", weight=");
        builder.append(weight);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Folds each double's 64 bits into an int in the same way equals compares them, so objects
     * that are equal always hash alike.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(factor);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(weight);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FactorWeight other = (FactorWeight) obj;
        // Comparing bits makes NaN equal to NaN but 0.0 unequal to -0.0, unlike the == operator.
        if (Double.doubleToLongBits(factor) != Double.doubleToLongBits(other.factor)) {
            return false;
        }
        if (Double.doubleToLongBits(weight) != Double.doubleToLongBits(other.weight)) {
            return false;
        }
        return true;
    }

    public final double getFactor() {
        return factor;
    }

    public final double getWeight() {
        return weight;
    }
}
