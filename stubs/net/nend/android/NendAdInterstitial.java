/*
 * Stand-in for the interstitial of the nend ad service, which is not rebuilt here: only the
 * members that the app calls, and the ad it shows is a dialog holding one plain solid panel.
 */
package net.nend.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class NendAdInterstitial {

    public interface OnClickListener {
        void onClick(NendAdInterstitialClickType clickType);
    }

    public interface OnCompletionListener {
        void onCompletion(NendAdInterstitialStatusCode status);
    }

    public enum NendAdInterstitialClickType {
    }

    public enum NendAdInterstitialStatusCode {
    }

    /**
     * Loads nothing here; nend fetches the ad for this spot.
     */
    public static void loadAd(Context context, String apiKey, int spotId) {
    }

    public static void showAd(Activity activity) {
        View ad = new View(activity);
        ad.setBackgroundColor(0xffffb300);
        ad.setMinimumWidth(300);
        ad.setMinimumHeight(250);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(ad);
        dialog.show();
    }
}
