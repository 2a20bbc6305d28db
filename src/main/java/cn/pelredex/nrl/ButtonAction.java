package cn.pelredex.nrl;

/**
 * A transmit button bound to one PTT target mode (the pttTargetMode values): MainClickListener
 * presses, releases or toggles PTT on that mode.
 */
public final class ButtonAction {
    public final String mode;

    public ButtonAction(String mode) {
        this.mode = mode;
    }
}
