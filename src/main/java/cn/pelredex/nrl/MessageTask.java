package cn.pelredex.nrl;

/**
 * Runnable that runs one deferred call chosen by action. The types of target, argument and payload
 * depend on that action and are cast without checks.
 */
public final class MessageTask implements Runnable {
    public final Object target;
    public final int number;
    public final Object argument;
    public final Object payload;
    public final int action;

    /**
     * Always action 1, audio for MainActivity.handleRadioAudio, with the payload as short[].
     */
    public MessageTask(RadioActions actions, String str, int n, short[] arrs) {
        this.action = 1;
        this.target = actions;
        this.argument = str;
        this.number = n;
        this.payload = arrs;
    }

    public MessageTask(Object object, int n, Object object2, Object object3, int n2) {
        this.action = n2;
        this.target = object;
        this.number = n;
        this.argument = object2;
        this.payload = object3;
    }

    @Override
    public final void run() {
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
