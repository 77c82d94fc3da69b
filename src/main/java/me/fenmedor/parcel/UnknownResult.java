/*
 * Singleton result with no data of its own; it passes 99 to BaseResult.
 */
package me.fenmedor.parcel;

public class UnknownResult extends BaseResult {

    public static final UnknownResult INSTANCE = new UnknownResult();

    private UnknownResult() {
        super(99);
    }
}
