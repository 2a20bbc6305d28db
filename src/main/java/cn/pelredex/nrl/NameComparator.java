package cn.pelredex.nrl;

import java.util.Comparator;

/** Case-insensitive name order; kind 0 compares FmoStation, any other kind TimedMessage. */
public final class NameComparator implements Comparator {
    public final int kind;

    public NameComparator(int kind) {
        this.kind = kind;
    }

    /**
     * The entries must all match kind, or the cast throws ClassCastException. A null name throws
     * NullPointerException.
     */
    @Override
    public final int compare(Object o1, Object o2) {
        if (kind == 0) {
            FmoStation e1 = (FmoStation) o1;
            FmoStation e2 = (FmoStation) o2;
            return e1.name.compareToIgnoreCase(e2.name);
        }
        TimedMessage i1 = (TimedMessage) o1;
        TimedMessage i2 = (TimedMessage) o2;
        return i1.name.compareToIgnoreCase(i2.name);
    }
}
