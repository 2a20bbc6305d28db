/*
 * Carries one radio callback to MainActivity as a Runnable. Action 0 forwards an event with a
 * number and two strings, and action 1 forwards a callsign, slot and PCM frame. The run method
 * casts target to RadioActions for both actions.
 */
package cn.pelredex.nrl;

public final class MessageTask implements Runnable {
    public final Object target;
    public final int number;
    public final Object argument;
    public final Object payload;
    public final int action;

    /**
     * Builds an audio task, so action is always 1 and payload is the PCM frame.
     */
    public MessageTask(RadioActions actions, String callsign, int slot, short[] pcm) {
        this.action = 1;
        this.target = actions;
        this.argument = callsign;
        this.number = slot;
        this.payload = pcm;
    }

    public MessageTask(Object target, int number, Object argument, Object payload, int action) {
        this.action = action;
        this.target = target;
        this.number = number;
        this.argument = argument;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Action values other than 0 and 1 match no case, so run does nothing.
        switch (this.action) {
            case 0: {
                MainActivity.handleRadioEvent(((RadioActions) this.target).activity, this.number, (String) this.argument, (String) this.payload);
                return;
            }
            case 1: {
                MainActivity.handleRadioAudio(((RadioActions) this.target).activity, (String) this.argument, this.number, (short[]) this.payload);
                return;
            }
        }
    }
}
