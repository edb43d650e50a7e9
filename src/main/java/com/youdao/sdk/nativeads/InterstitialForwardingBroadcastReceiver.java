/*
 * Relays local broadcasts about an interstitial to its YouDaoInterstitial and that interstitial's
 * listener. broadcastAction sends an action through LocalBroadcastManager, register subscribes
 * this receiver with the shared filter, and unregister removes it. A click always calls
 * handleClick, even without a listener. Closing the landing page finishes the interstitial
 * activity for splash ads.
 */
package com.youdao.sdk.nativeads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class InterstitialForwardingBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_INTERSTITIAL_SHOW = "com.youdao.action.interstitial.show";
    public static final String ACTION_INTERSTITIAL_DISMISS = "com.youdao.action.interstitial.dismiss";
    public static final String ACTION_INTERSTITIAL_CLICK = "com.youdao.action.interstitial.click";
    public static final String ACTION_CONFIRM_DIALOG_CLICKED = "com.youdao.action.confirmDialog.clicked";
    public static final String ACTION_INTERSTITIAL_BACK = "com.youdao.action.interstitial.back";
    public static final String ACTION_LANDPAGE_CLOSED = "com.youdao.action.landpage.closed";

    /**
     * Static and built lazily once, so every receiver instance shares the same six actions.
     */
    private static IntentFilter sIntentFilter;
    private final InterstitialAdListener interstitialListener;
    private Context mContext;
    YouDaoInterstitial youDaoInterstitial;
    public InterstitialForwardingBroadcastReceiver(final YouDaoInterstitial youDaoInterstitial) {
        this.youDaoInterstitial = youDaoInterstitial;
        // The listener is captured at construction, so a listener set on the interstitial later is
        // not seen here.
        this.interstitialListener = youDaoInterstitial.getmInterstitialAdListener();
        // Makes sure the shared filter exists before register passes it to LocalBroadcastManager.
        sIntentFilter = getHtmlInterstitialIntentFilter();
    }

    public static void broadcastAction(Context context,
                                       String action) {
        Intent sendIntent =new Intent(action);
        // The application context gives the same LocalBroadcastManager that register obtains, so a
        // receiver registered with an Activity context still hears these broadcasts.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(sendIntent);
    }

    public static IntentFilter getHtmlInterstitialIntentFilter() {
        if(sIntentFilter == null){
            sIntentFilter=new IntentFilter();
            sIntentFilter.addAction(ACTION_INTERSTITIAL_SHOW);
            sIntentFilter.addAction(ACTION_INTERSTITIAL_DISMISS);
            sIntentFilter.addAction(ACTION_INTERSTITIAL_CLICK);
            sIntentFilter.addAction(ACTION_INTERSTITIAL_BACK);
            sIntentFilter.addAction(ACTION_LANDPAGE_CLOSED);
            sIntentFilter.addAction(ACTION_CONFIRM_DIALOG_CLICKED);
        }
        return sIntentFilter;
    }

    @Override
    public void onReceive(Context context,
                          Intent intent) {
        // Without a listener every action is ignored, except the click handling and the splash
        // finish.
        if (interstitialListener == null && !ACTION_INTERSTITIAL_CLICK.equals(intent.getAction())
                && !ACTION_LANDPAGE_CLOSED.equals(intent.getAction())) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_INTERSTITIAL_SHOW.equals(action)) {
            interstitialListener.onInterstitialShown(youDaoInterstitial);
        } else if (ACTION_INTERSTITIAL_DISMISS.equals(action)) {
            interstitialListener.onInterstitialDismissed(youDaoInterstitial);
        } else if (ACTION_INTERSTITIAL_CLICK.equals(action)) {
            // The interstitial handles the click before the listener hears about it, and it does
            // so even when there is no listener.
            youDaoInterstitial.handleClick();
            if (interstitialListener != null) {
                interstitialListener.onInterstitialClicked(youDaoInterstitial);
            }
        } else if (ACTION_INTERSTITIAL_BACK.equals(action)) {
            interstitialListener.onInterstitialBackPressed(youDaoInterstitial);
        } else if (ACTION_LANDPAGE_CLOSED.equals(action)) {
            // Only splash interstitials close their activity here, through the static
            // YouDaoInterstitialActivity.getActivity().
            if(youDaoInterstitial.isSplash()) {
                YouDaoInterstitialActivity.getActivity().finish();
            }
        } else if (ACTION_CONFIRM_DIALOG_CLICKED.equals(action)) {
            interstitialListener.onConfirmDialogClicked(youDaoInterstitial);
        }
    }

    public void register(Context context) {
        // The context is kept so that unregister uses the same manager instance.
        mContext = context;
        LocalBroadcastManager.getInstance(mContext).registerReceiver(this,
                sIntentFilter);
    }

    public void unregister() {
        if (mContext!=null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
            // Clearing the context makes a second unregister call do nothing.
            mContext = null;
        }
    }
}
