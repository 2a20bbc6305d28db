package cn.pelredex.nrl;

/** One row of the NRL group picker: the group id, its name (may be null) and the row's check. */
public final class GroupItem {
    public final int id;
    public final String label;
    public boolean selected;

    public GroupItem(int id, String label, boolean selected) {
        this.id = id;
        this.label = label;
        this.selected = selected;
    }
}
