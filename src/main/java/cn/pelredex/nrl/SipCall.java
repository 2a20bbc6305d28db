/*
 * Per-call pjsua2 callback object that reports call progress to its SipClient and connects the
 * call's audio to the device. onCallState maps each invite state to a status text for notifyCall.
 * On disconnect it clears the client's current call under the client's lock and queues this call
 * for cleanup. onCallMediaState bridges capture and playback to the call's media port. An inactive
 * call reports nothing and only queues itself for cleanup once disconnected.
 */
package cn.pelredex.nrl;

import android.os.SystemClock;
import android.util.Log;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjsip_inv_state;

public final class SipCall extends Call {

    /**
     * The two-argument constructor always sets this true, while the id constructor takes it from
     * the incoming flag.
     */
    public boolean active;

    public final SipClient client;

    public SipCall(SipClient sip, Account account) {
        super(account);
        client = sip;
        active = true;
    }

    public SipCall(SipClient sip, Account account, int id, boolean incoming) {
        super(account, id);
        client = sip;
        active = incoming;
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        // The callback time is recorded first, including for inactive calls.
        SipClient.setLastCallStateCallbackAt(client, SystemClock.elapsedRealtime());
        if(!active) {
            try {
                // For an inactive call, any failure while reading the state is ignored.
                if(getInfo().getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    SipClient.getEndedCalls(client).add(this);
                    client.requestEndedCallCleanup();
                }
            }
            catch(Throwable ignored) {
            }
            return;
        }
        String caller = "";
        String status = "\u547c\u53eb\u4e2d";
        try {
            CallInfo ci = getInfo();
            caller = ci.getRemoteUri();
            int state = ci.getState();
            if(state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                int code = ci.getLastStatusCode();
                String reason = ci.getLastReason() == null ? "" : ci.getLastReason().trim();
                status = SipClient.terminalCallState(code, reason);
                Log.i("ARCH-SIP", "call state=DISCONNECTED code=" + code);
                // The current call is cleared only if it is still this one, so a newer call set in
                // the meantime is kept.
                synchronized(SipClient.getCallLock(client)) {
                    if(SipClient.getCurrentCall(client) == this) {
                        SipClient.setCurrentCall(client, null);
                    }
                }
                // Cleanup is requested here rather than done inline. Media is then disconnected
                // and any ringtone stopped.
                SipClient.getEndedCalls(client).add(this);
                client.requestEndedCallCleanup();
                client.disconnectMedia();
                client.stopRingtone();
            }
            else if(state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                status = "\u901a\u8bdd\u4e2d";
                client.stopRingtone();
                Log.i("ARCH-SIP", "call state=CONFIRMED");
            }
            else if(state == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
                status = "\u62e8\u53f7\u4e2d";
            }
            else if(state == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
                status = "\u632f\u94c3\u4e2d";
            }
            else if(state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
                status = "\u63a5\u542c\u4e2d";
            }
            else if(state == pjsip_inv_state.PJSIP_INV_STATE_INCOMING) {
                status = "\u6765\u7535";
            }
            else if(state == pjsip_inv_state.PJSIP_INV_STATE_NULL) {
                // The null state posts no status.
                return;
            }
        }
        catch(Throwable e) {
            status = "\u901a\u8bdd\u72b6\u6001\u5f02\u5e38";
            client.notifyCall(status, caller);
            return;
        }
        client.notifyCall(status, caller);
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        if(!active) {
            return;
        }
        try {
            Endpoint ep = SipClient.getEndpoint(client);
            if(ep == null) {
                return;
            }
            CallInfo ci = getInfo();
            CallMediaInfoVector medias = ci.getMedia();
            if(medias == null) {
                return;
            }
            AudioMedia am = null;
            boolean has = false;
            int i = 0;
            // Scans every media entry and keeps the last one whose type and status both equal 1.
            while(i < medias.size()) {
                CallMediaInfo mi = medias.get(i);
                if(mi.getType() == 1 && mi.getStatus() == 1) {
                    am = getAudioMedia(i);
                    has = true;
                }
                ++i;
            }
            // With no matching media, any existing bridge is torn down.
            if(!has) {
                client.disconnectMedia();
                return;
            }
            // If the same port is already connected there is nothing to redo, which avoids
            // duplicate transmit links.
            if(SipClient.isAudioConnected(client) && SipClient.getCallAudio(client) != null && SipClient.getCallAudio(client).getPortId() == am.getPortId()) {
                return;
            }
            if(SipClient.isAudioConnected(client)) {
                client.disconnectMedia();
            }
            AudioMedia capture = ep.audDevManager().getCaptureDevMedia();
            AudioMedia playback = ep.audDevManager().getPlaybackDevMedia();
            // Two links form the bridge: microphone into the call, and call into the speaker. The
            // media is saved so a later update can detect the same port.
            capture.startTransmit(am);
            am.startTransmit(playback);
            SipClient.setCallAudio(client, am);
            SipClient.onAudioConnected(client);
        }
        catch(Throwable e) {
            client.disconnectMedia();
            SipClient.onAudioFailed(client);
        }
    }
}
