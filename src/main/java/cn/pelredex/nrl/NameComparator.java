/*
 * Orders FmoStation or TimedMessage objects by name, ignoring case, with kind deciding which class
 * both arguments are cast to.
 */
package cn.pelredex.nrl;

import java.util.Comparator;

/** Case-insensitive name order; kind 0 compares FmoStation, any other kind TimedMessage. */
public final class NameComparator implements Comparator {
    public final int kind;

    public NameComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        // A kind that does not match the objects causes a ClassCastException at the casts, and a
        // null name causes a NullPointerException.
        if (kind == 0) {
            FmoStation first = (FmoStation) o1;
            FmoStation second = (FmoStation) o2;
            return first.name.compareToIgnoreCase(second.name);
        }
        TimedMessage first = (TimedMessage) o1;
        TimedMessage second = (TimedMessage) o2;
        return first.name.compareToIgnoreCase(second.name);
    }
}
