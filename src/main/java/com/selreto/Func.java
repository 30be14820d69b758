package com.selreto;

/**
 * A function from one value to another. It can stand wherever a {@link DistributionFactory} is
 * taken, creating its result through {@link #invoke}.
 */
public interface Func<T, R> extends DistributionFactory<T, R> {

    R invoke(T value);

    @Override
    default R create(T parameter) {
        return invoke(parameter);
    }
}
