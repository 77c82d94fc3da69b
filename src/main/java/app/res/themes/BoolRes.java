/*
 * Holds one compile-time int constant, inlined into any code that reads it.
 */
package app.res.themes;

public final class BoolRes {
    public static final int boolRef = 2130968836;
}
