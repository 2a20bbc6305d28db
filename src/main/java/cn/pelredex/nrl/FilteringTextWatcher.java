/*
 * Single TextWatcher whose behaviour is chosen by action, and only afterTextChanged does anything.
 * Actions 0 and 1 both run target as a Runnable. Any other action treats target as an EditText and
 * writes into it the APRS passcode computed from the edited text.
 */
package cn.pelredex.nrl;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/** 可复用的固定 TextWatcher，用于替代输入监听 lambda。 */
public final class FilteringTextWatcher implements TextWatcher {
    public final int action;
    /**
     * A Runnable or an EditText, depending on action; a mismatched type makes the cast throw.
     */
    public final Object target;

    public FilteringTextWatcher(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        switch (action) {
        }
    }

    @Override public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (action) {
        }
    }

    @Override public final void afterTextChanged(Editable s) {
        switch (action) {
            case 0:
                ((Runnable) target).run();
                break;
            case 1:
                ((Runnable) target).run();
                break;
            default:
                // A null Editable is treated as empty text before the passcode is computed.
                String text = s == null ? "" : s.toString();
                ((EditText) target).setText(AprsClient.computePasscode(text));
                break;
        }
    }
}
