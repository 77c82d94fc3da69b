/*
 * Read-only view of one app-op record: its op, mode, last time and rejection time.
 */
package me.fenmedor.parcel;

public interface AppOpEntry {
    int getMode();

    long getRejectTime();

    int getOp();

    long getTime();
}
