/*
 * Sends a list of app-op records through a Parcel. writeRecords stores a count followed by four
 * fields per record, and readRecords rebuilds Record objects in that same order. The no-argument
 * constructor leaves records null, which is written as the count -1. Reading -1 back gives an
 * empty immutable list, not null, so records is null only on the sending side.
 */
package me.fenmedor.parcel;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecordListResponse extends BaseParcel {

    public final List<Record> records;

    public RecordListResponse() {
        super(15);
        this.records = null;
    }

    public RecordListResponse(List<Record> records) {
        super(15);
        this.records = records;
    }

    /**
     * Any negative count is read as "no list". Otherwise the count sizes the ArrayList, and each
     * record then consumes two ints and two longs.
     */
    private static List<Record> readRecords(Parcel parcel) {
        int size = parcel.readInt();
        if (size < 0) {
            return Collections.emptyList();
        }
        List<Record> records = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            Record record = new Record();
            record.op = parcel.readInt();
            record.mode = parcel.readInt();
            record.time = parcel.readLong();
            record.rejectTime = parcel.readLong();
            records.add(record);
        }
        return records;
    }

    private static void writeRecords(Parcel dest, List<Record> records) {
        // Null and empty lists both write -1, so on the receiving side they become the same empty
        // list. For example, an empty ArrayList goes out as -1 and comes back as
        // Collections.emptyList().
        if (records == null || records.isEmpty()) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(records.size());
            // Field order op, mode, time, rejectTime must match the reads in readRecords.
            for (Record record : records) {
                dest.writeInt(record.op);
                dest.writeInt(record.mode);
                dest.writeLong(record.time);
                dest.writeLong(record.rejectTime);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        writeRecords(dest, this.records);
    }

    RecordListResponse(Parcel parcel) {
        super(parcel);
        this.records = readRecords(parcel);
    }

    /**
     * Mutable holder that readRecords fills field by field after the no-argument constructor; the
     * AppOpEntry getters return the fields directly.
     */
    public static class Record implements AppOpEntry {

        public int op;
        public int mode;
        public long time;
        public long rejectTime;

        @Override
        public int getMode() {
            return mode;
        }

        @Override
        public long getRejectTime() {
            return rejectTime;
        }

        @Override
        public int getOp() {
            return op;
        }

        @Override
        public long getTime() {
            return time;
        }

        @Override
        public String toString() {
            return "{"
                + "op: " + op
                + ", mode: " + mode
                + ", time: " + time
                + ", rejectTime: " + rejectTime
                + "}";
        }
    }

}
