package cn.pelredex.nrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import audio.Dispatcher;
import audio.IntentUtil;
import common.PhoneStateHandler;
import common.TelephonyListener;
import common.VersionInfo;
import service.ActivityHolder;
import session.SessionHandle;

/**
 * Kind 0 handles overlay PTT, 1 connectivity and 2 media buttons. Any other kind dispatches
 * through a Dispatcher. The target's type must match the kind, or the cast throws.
 */
public final class SystemEventReceiver extends BroadcastReceiver {

    public final int kind;

    public final Object target;

    public SystemEventReceiver(int v, Object v1) {
        super();
        this.kind = v;
        this.target = v1;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch(this.kind) {
            case 0: {
                // With a null intent the action is empty and matches neither action.
                String action = intent == null ? "" : intent.getAction();
                if("cn.pelredex.dmr.OVERLAY_PTT_DOWN".equals(action)) {
                    MainActivity.overlayPttDown(((MainActivity)this.target));
                }
                else if("cn.pelredex.dmr.OVERLAY_PTT_UP".equals(action)) {
                    MainActivity.overlayPttUp(((MainActivity)this.target));
                }
                return;
            }
            case 1: {
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService("connectivity");
                // The value stays 0 when there is no ConnectivityManager or a SecurityException is
                // thrown. It is 1 when no network is connected.
                int curConnect = 0;
                if(cm != null) {
                    try {
                        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
                        if(activeNetInfo == null || !activeNetInfo.isConnected()) {
                            curConnect = 1;
                        }
                        else {
                            int networkType = activeNetInfo.getType();
                            switch(networkType) {
                            // Types 0, 4 and 5 are ConnectivityManager mobile types, so the radio
                            // subtype decides the value.
                            case 0: 
                            case 4: 
                            case 5: {
                                // These are TelephonyManager network types. 1 and 2 (GPRS, EDGE)
                                // give 3, 13 (LTE) gives 5 and 18 (IWLAN) gives 2. Unlisted
                                // subtypes give 6.
                                switch(activeNetInfo.getSubtype()) {
                                    case 1: {
                                        curConnect = 3;
                                        break;
                                    }
                                    case 2: {
                                        curConnect = 3;
                                        break;
                                    }
                                    case 11: {
                                        curConnect = 4;
                                        break;
                                    }
                                    case 7: {
                                        curConnect = 4;
                                        break;
                                    }
                                    case 4: {
                                        curConnect = 4;
                                        break;
                                    }
                                    case 14: {
                                        curConnect = 4;
                                        break;
                                    }
                                    case 5: {
                                        curConnect = 4;
                                        break;
                                    }
                                    case 6: {
                                        curConnect = 4;
                                        break;
                                    }
                                    case 12: {
                                        curConnect = 4;
                                        break;
                                    }
                                    case 8: {
                                        curConnect = 4;
                                        break;
                                    }
                                    case 10: {
                                        curConnect = 4;
                                        break;
                                    }
                                    case 9: {
                                        curConnect = 4;
                                        break;
                                    }
                                    case 15: {
                                        curConnect = 4;
                                        break;
                                    }
                                    case 13: {
                                        curConnect = 5;
                                        break;
                                    }
                                    case 17: {
                                        curConnect = 4;
                                        break;
                                    }
                                    case 3: {
                                        curConnect = 4;
                                        break;
                                    }
                                    case 18: {
                                        curConnect = 2;
                                        break;
                                    }
                                    case 20: {
                                        // Below API 29, subtype 20 (NR) leaves the value at 0.
                                        if(VersionInfo.sdkInt >= 29) {
                                            curConnect = 9;
                                        }
                                        break;
                                    }
                                    default: {
                                        curConnect = 6;
                                        break;
                                    }
                                }
                                break;
                            }
                            // Type 6 (WiMAX) gives 5, 1 (Wi-Fi) gives 2 and 9 (Ethernet) gives 7.
                            // Any other type gives 8.
                            case 6: {
                                curConnect = 5;
                                break;
                            }
                            case 1: {
                                curConnect = 2;
                                break;
                            }
                            case 9: {
                                curConnect = 7;
                                break;
                            }
                            default: {
                                curConnect = 8;
                            }
                            }
                        }
                    }
                    catch(SecurityException e) {
                    }
                }
                // On API 31 and later, a value of 5 is not reported directly; it goes through a
                // telephony callback instead.
                if(VersionInfo.sdkInt >= 31 && curConnect == 5) {
                    try {
                        TelephonyManager tm = (TelephonyManager)context.getSystemService("phone");
                        TelephonyListener listener = new TelephonyListener(((PhoneStateHandler)this.target));
                        tm.registerTelephonyCallback(context.getMainExecutor(), listener);
                        tm.unregisterTelephonyCallback(listener);
                    }
                    catch(RuntimeException e) {
                        // If registering the callback throws, 5 is reported as is.
                        PhoneStateHandler.updateNetworkType(5, ((PhoneStateHandler)this.target));
                    }
                    return;
                }
                PhoneStateHandler.updateNetworkType(curConnect, ((PhoneStateHandler)this.target));
                return;
            }
            case 2: {
                // Only media-button intents reach the session controller; a missing key event is
                // ignored.
                if(VersionInfo.areEqual(intent.getAction(), "android.intent.action.MEDIA_BUTTON")) {
                    Uri rcvUri = intent.getData();
                    if(VersionInfo.areEqual(rcvUri, rcvUri)) {
                        KeyEvent kevent = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
                        if(kevent != null) {
                            ((SessionHandle)((ActivityHolder)this.target).impl.sessionHost.session).controller.dispatchMediaButtonEvent(kevent);
                        }
                    }
                }
                return;
            }
        }
        // Sticky broadcasts replayed on registration are ignored on the dispatcher path.
        if(this.isInitialStickyBroadcast()) {
            return;
        }
        Dispatcher dispatcher = (Dispatcher)this.target;
        dispatcher.dispatch(IntentUtil.fromIntent(context, intent, dispatcher.settings, dispatcher.device));
    }
}
