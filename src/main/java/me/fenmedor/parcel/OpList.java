/*
 * Carries a list of op descriptions through a Parcel. The no-argument constructor builds a request
 * with a null list, and the list constructor builds a reply. writeToParcel writes the base data,
 * then a count followed by five fields per op. The package-private Parcel constructor reads these
 * back in the same order through readOps, so readOps and writeOps must stay in step.
 */
package me.fenmedor.parcel;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OpList extends BaseParcel {

    public final List<Op> ops;

    /**
     * Request form: the null list goes out as -1.
     */
    public OpList() {
        super(18);
        this.ops = null;
    }

    private static List<Op> readOps(Parcel parcel) {
        int size = parcel.readInt();
        // A negative count, which writeOps sends for a null or empty list, becomes an immutable
        // empty list, so a request's null list arrives as empty rather than null.
        if (size < 0) {
            return Collections.emptyList();
        }
        List<Op> list = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            // Per-op layout is op, switch op and default mode as ints, then name and permission as
            // strings; writeOps must match.
            Op op = new Op();
            op.op = parcel.readInt();
            op.switchOp = parcel.readInt();
            op.defaultMode = parcel.readInt();
            op.name = parcel.readString();
            op.permission = parcel.readString();
            list.add(op);
        }
        return list;
    }

    private static void writeOps(Parcel parcel, List<Op> ops) {
        // Null and empty lists both write -1, so the reader cannot tell them apart.
        if (ops == null || ops.isEmpty()) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(ops.size());
            for (Op op : ops) {
                parcel.writeInt(op.op);
                parcel.writeInt(op.switchOp);
                parcel.writeInt(op.defaultMode);
                parcel.writeString(op.name);
                parcel.writeString(op.permission);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        writeOps(parcel, ops);
    }

    public OpList(List<Op> ops) {
        super(18);
        this.ops = ops;
    }

    OpList(Parcel parcel) {
        super(parcel);
        this.ops = readOps(parcel);
    }
    public static class Op {

        /**
         * Shared Op with every int at 0 and both strings null.
         */
        public static final Op EMPTY = new Op();

        public int op;
        public int switchOp;
        public int defaultMode;
        public String name;
        public String permission;

        @Override
        public String toString() {
            return "{op=" + op + ", name: " + name + "}";
        }
    }
}
