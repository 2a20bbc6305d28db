/*
 * Runnable that hands one int and two objects to a target chosen by kind: 0 passes a prepared
 * MediaPlayer and a gain to SipClient, 1 a client state to MainActivity.handleClientState, 2 PCM
 * bytes and a gain to NrlClient.write, and any other kind a callback result to
 * MainActivity.handleCallbackResult. The objects are cast according to kind, so a mismatched pair
 * throws ClassCastException when run.
 */
package cn.pelredex.nrl;

import android.media.MediaPlayer;

import cn.pelredex.dmr.NrlClient;

public final class SendTask implements Runnable {
    public final Object first;
    public final int kind;
    public final int number;
    public final Object second;

    public SendTask(int number, int kind, Object second, Object first) {
        this.kind = kind;
        this.second = second;
        this.number = number;
        this.first = first;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                int gain = number;
                MediaPlayer player = (MediaPlayer) first;
                ((SipClient) second).onRingtonePrepared(gain, player);
                return;
            }
            case 1:
                MainActivity.handleClientState((MainActivity) second, (HbpClient) first, number);
                return;
            case 2: {
                int gain = number;
                byte[] pcm = (byte[]) first;
                ((NrlClient) second).write(gain, pcm);
                return;
            }
            default: {
                MainActivity activity = ((MainActivityCallbacks) second).activity;
                MainActivity.handleCallbackResult(number, activity, (String) first);
                return;
            }
        }
    }

    /**
     * Shortcut for kind 1; its argument order differs from the general constructor, where first is
     * the last argument.
     */
    public SendTask(MainActivity second, HbpClient first, int number) {
        this.kind = 1;
        this.second = second;
        this.first = first;
        this.number = number;
    }
}
