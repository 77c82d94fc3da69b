/*
 * A plain mutable holder with public fields and no checks; every field starts at zero.
 */
package me.fenmedor.parcel;

/**
 * First and last times of a package, with the memory figures PackageMemoryStats adds up.
 */
public class TimeStamps {

    public long firstTime;
    public long lastTime;

    public double cachedWeightedPss;
    public double weightedPss;
    public long cachedMaxPss;
    public long maxPss;
    public long weight;
    public long memKb;

}
