/*
 * Reruns MainActivity.filterList with the search field, the full and filtered lists, the labels,
 * the index, the adapter and the list view captured at construction, so the same filtering can be
 * queued and run later.
 */
package cn.pelredex.nrl;

import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

public final class ListRefreshTask implements Runnable {
    public final EditText searchField;
    public final ArrayList items;
    public final ArrayList filtered;
    public final String[] labels;
    public final int index;
    public final ArrayAdapter adapter;
    public final ListView listView;

    public ListRefreshTask(EditText searchField, ArrayList items, ArrayList filtered, String[] labels, int index, ArrayAdapter adapter, ListView listView) {
        this.searchField = searchField;
        this.items = items;
        this.filtered = filtered;
        this.labels = labels;
        this.index = index;
        this.adapter = adapter;
        this.listView = listView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity.filterList(this.searchField, this.items, this.filtered, this.labels, this.index, this.adapter, this.listView);
    }
}
