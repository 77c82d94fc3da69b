/*
 * Maps the device's event-log tag codes to small internal type numbers and turns an event's value
 * array into a map keyed by field name. A static table, filled once, holds each type's tag name
 * and field names at the type's own index. Each instance looks up the device's code for every
 * defined type when it is built and keeps code-to-type in its own array. Callers use typeOf or
 * isIgnored to filter events and toData to label their values, with type 0 standing for any tag
 * that is not registered.
 */
package me.fenmedor.brevent.server;

import android.util.ArrayMap;
import android.util.EventLog;
import android.util.SparseIntArray;

/**
 * The event-log tags the server reads, by type, with the names of their fields. Tag codes come
 * from the device's tag table (EventLog.getTagCode).
 */
class EventParser {

    /**
     * Both arrays are indexed by type. Slots without a define stay null, and 0 is never defined,
     * so it can mean "not read". The length must exceed the largest type given to define, or the
     * static initializer fails with an index error.
     */
    private static final String[] NAMES = new String[14];
    private static final String[][] KEYS = new String[14][];

    static {
        define(1, "am_proc_start", "user", "pid", "uid", "process", "type", "component");
        define(2, "am_proc_died", "user", "pid", "process", "adj", "state");
        define(3, "am_switch_user", "id");
        define(4, "am_low_memory", "num");
        define(5, "am_set_resumed_activity", "user", "component", "reason");
        define(10, "am_kill", "user", "pid", "process", "adj", "reason");
        define(13, "am_mem_factor", "current", "previous");
    }

    /**
     * tag code to type
     */
    private final SparseIntArray types = new SparseIntArray();

    /**
     * Only defined types are registered. A tag the device lacks is logged and skipped, so typeOf
     * gives 0 for it and its events are ignored.
     */
    EventParser() {
        for (int type = 0; type < NAMES.length; ++type) {
            if (NAMES[type] != null) {
                register(type);
            }
        }
    }

    private static void define(int type, String name, String... keys) {
        NAMES[type] = name;
        KEYS[type] = keys;
    }

    /**
     * The tag code of the type's event, -1 when the device has no such tag.
     */
    int register(int type) {
        int tag = EventLog.getTagCode(NAMES[type]);
        if (tag != -1) {
            types.put(tag, type);
        } else {
            ServerLog.logWarning("no event tag " + NAMES[type]);
        }
        return tag;
    }

    /**
     * 0 for a tag that is not read.
     */
    int typeOf(int tag) {
        return types.get(tag, 0);
    }

    boolean isIgnored(int tag) {
        return typeOf(tag) == 0;
    }

    /**
     * The values by field name; values past the known fields are kept under their index.
     */
    ArrayMap<String, Object> toData(int tag, Object[] values) {
        // An unregistered tag maps to type 0, whose KEYS slot is null, so every value is keyed by
        // its index. For am_mem_factor with values {3, 1, 7}, the keys are "current", "previous"
        // and "2".
        String[] keys = KEYS[typeOf(tag)];
        ArrayMap<String, Object> data = new ArrayMap<>();
        for (int i = 0; i < values.length; ++i) {
            data.put(keys != null && i < keys.length ? keys[i] : String.valueOf(i), values[i]);
        }
        return data;
    }

    static String nameOf(int type) {
        // Type 0, an out-of-range type or an undefined slot gives the number as text, e.g. 6 gives
        // "6".
        return type > 0 && type < NAMES.length && NAMES[type] != null ? NAMES[type] : String.valueOf(type);
    }

}
