package com.mivorio.dev603083.app834863;

/**
 * Null-safe equality.
 */
public final class ObjectEquality
{
    private ObjectEquality()
    {
    }

    /** True when both are null or a.equals(b). */
    public static boolean areEqual(Object a, Object b)
    {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
