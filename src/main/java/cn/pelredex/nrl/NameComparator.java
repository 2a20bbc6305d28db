package cn.pelredex.nrl;

import java.util.Comparator;

/** Case-insensitive name order; kind 0 compares NamedEntry, any other kind NamedItem. */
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
            NamedEntry e1 = (NamedEntry) o1;
            NamedEntry e2 = (NamedEntry) o2;
            return e1.name.compareToIgnoreCase(e2.name);
        }
        NamedItem i1 = (NamedItem) o1;
        NamedItem i2 = (NamedItem) o2;
        return i1.name.compareToIgnoreCase(i2.name);
    }
}
