/*
 * Stand-in for the banner view of the nend ad service, which is not rebuilt here: only the
 * members that the app calls, and the banner it shows is one plain solid bar.
 */
package net.nend.android;

import android.content.Context;
import android.view.View;

public class NendAdView extends View {

    public NendAdView(Context context, int spotId, String apiKey) {
        super(context);
    }

    public void loadAd() {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (320 * density));
        setMinimumHeight((int) (50 * density));
        setBackgroundColor(0xffffe082);
    }
}
