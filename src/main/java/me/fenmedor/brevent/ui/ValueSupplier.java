/*
 * Supplies one int; PaymentSwitchPreference passes it along to pick the feature name in its
 * summary.
 */
package me.fenmedor.brevent.ui;

public interface ValueSupplier {
    int getValue();
}
