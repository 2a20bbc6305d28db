package cn.pelredex.nrl;

import android.util.SparseBooleanArray;

/**
 * Serves two roles: a builder of an id set backed by a SparseBooleanArray
 * (no-arg constructor), or a listener forwarding events to MainActivity
 * together with a flag (two-arg constructor).
 */
public final class SparseSetBuilder
        implements ProtocolListener {
    /**
     * In builder mode this holds a SparseBooleanArray, and in listener mode a MainActivity. Each
     * method casts it to the type its role needs, so calling a builder method on a listener
     * instance, or the reverse, throws ClassCastException.
     */
    public final Object activity;
    /**
     * In builder mode, build() sets this to true. In listener mode, it is the flag passed along
     * with every forwarded event.
     */
    public boolean frozen;

    public SparseSetBuilder() {
        this.activity = new SparseBooleanArray();
    }

    public SparseSetBuilder(MainActivity activity, boolean frozen) {
        this.activity = activity;
        this.frozen = frozen;
    }

    @Override
    public void onBytes(byte[] bytes) {
        MainActivity.I7((MainActivity)activity, frozen, bytes);
    }

    @Override
    public void onString(String message) {
        MainActivity.F7((MainActivity)activity, frozen, message);
    }

    @Override
    public void onCode(int code, String hex) {
        // The order differs from the other callbacks here: the code comes before the flag.
        MainActivity.J7((MainActivity)activity, code, frozen, hex);
    }

    @Override
    public void onValues(int value, int slot) {
        MainActivity.H7((MainActivity)activity, frozen, value, slot);
    }

    @Override
    public void onTiming(int sourceId, int targetId, int durationSec) {
        MainActivity.G7((MainActivity)activity, frozen, sourceId, targetId, durationSec);
    }

    public void addId(int i) {
        m.b_2.i(frozen == false);
        ((SparseBooleanArray)activity).append(i, true);
    }

    public void addAll(j.n_2 flags) {
        int i = 0;
        while (i < flags.a.size()) {
            this.addId(flags.b(i));
            ++i;
        }
    }

    public void addIds(int ... ids) {
        int n = ids.length;
        int i = 0;
        while (i < n) {
            this.addId(ids[i]);
            ++i;
        }
    }

    public j.n_2 build() {
        m.b_2.i(frozen == false);
        // This is set before the array is wrapped, so any later addId or build call sees true.
        frozen = true;
        return new j.n_2((SparseBooleanArray)activity);
    }
}
