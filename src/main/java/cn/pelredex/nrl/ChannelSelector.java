package cn.pelredex.nrl;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The NRL room picker on the NRL card: one line per room of the server's list, the current group
 * highlighted. Tapping a line, or select(code), joins that room; the card changes when the server
 * confirms the join.
 */
public final class ChannelSelector implements View.OnClickListener {
    public final MainActivity activity;
    public final LinearLayout view;

    public ChannelSelector(MainActivity activity) {
        this.activity = activity;
        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
    }

    public void show(List<ChannelInfo> rooms, int current) {
        view.removeAllViews();
        for (ChannelInfo room : rooms) {
            final TextView line = new TextView(activity);
            line.setText(room.message + " · " + room.code);
            line.setTextSize(15);
            line.setTextColor(room.code == current ? MainActivity.accentColor() : MainActivity.getIdleColor());
            line.setPadding(0, MainActivity.dpToPx(activity, 6), 0, MainActivity.dpToPx(activity, 6));
            line.setTag(room.code);
            line.setOnClickListener(this);
            view.addView(line);
        }
    }

    @Override
    public void onClick(View line) {
        select((Integer) line.getTag());
    }

    public void select(int code) {
        MainActivity.getNrlClient(activity).setTalkgroup(code);
    }
}
