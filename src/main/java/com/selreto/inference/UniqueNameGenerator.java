package com.selreto.inference;

import java.util.UUID;

final class UniqueNameGenerator
{
    private int counter;
    // prefix to ensure uniqueness per instance
    private String prefix = UUID.randomUUID().toString();

    public final String next()
    {
        // The first name ends in _1; the counter is per instance.
        counter++;
        return prefix + "_" + counter;
    }
}
