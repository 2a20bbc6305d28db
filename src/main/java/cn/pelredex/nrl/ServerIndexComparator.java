/*
 * Orders server rows (String arrays) by ServerRegistry.serverIndex of their first element. When
 * two indices tie, it falls back to plain string order of that element.
 */
package cn.pelredex.nrl;

import java.util.Comparator;

public final class ServerIndexComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object other) {
        String[] first = (String[]) obj;
        String[] second = (String[]) other;
        int firstIndex = ServerRegistry.serverIndex(first[0]);
        int secondIndex = ServerRegistry.serverIndex(second[0]);
        return firstIndex != secondIndex ? Integer.compare(firstIndex, secondIndex) : first[0].compareTo(second[0]);
    }
}
