/*
 * Stand-in for the banner view of the nend ad service, which is not rebuilt here: only the
 * members that the app calls, and the banner it shows is one plain solid bar of banner size.
 */
package net.nend.android;

import android.content.Context;
import android.view.View;

public class NendAdView extends View {

    /**
     * Spot id and key are ignored, unlike nend.
     */
    public NendAdView(Context context, int spotId, String apiKey) {
        super(context);
    }

    public void loadAd() {
        setBackgroundColor(0xffffe082);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (320 * density), widthMeasureSpec),
                resolveSize((int) (50 * density), heightMeasureSpec));
    }
}
