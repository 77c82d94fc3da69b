/*
 * Holds the fields of one task from an activity stack dump, filled in by code in the same package.
 * toString prints them all for logging, and unset Integer or String fields show as null.
 */
package me.fenmedor.brevent.server;

import java.util.Collection;

/**
 * One task of an activity stack dump.
 */
class TaskRecord {

    boolean top;
    int stack;
    Integer userId;
    String packageName;
    Collection<String> packageNames;
    Integer inactive;
    String state;
    boolean isPersistable;

    @Override
    public String toString() {
        return "TaskRecord{stack: " + stack + ", top: " + top + ", userId: " + userId
                + ", packageName: " + packageName + ", packageNames: " + packageNames
                + ", inactive: " + inactive + ", state: " + state
                + ", persistable: " + isPersistable + "}";
    }

}
