/*
 * Has no members and cannot be instantiated; only its class is of use.
 */
package me.fenmedor.parcel;

/**
 * Its class loader reads the binder extras that the server sends.
 */
public final class BinderHolder {

    private BinderHolder() {

    }

}
