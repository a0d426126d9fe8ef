/*
 * Stand-in for the icon ad loader of the nend ad service, which is not rebuilt here: loading fills
 * each added icon view with a plain solid colour.
 */
package net.nend.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class NendAdIconLoader {

    private final List<NendAdIconView> iconViews = new ArrayList<>();

    /**
     * Ignores spot id and key, unlike nend.
     */
    public NendAdIconLoader(Context context, int spotId, String apiKey) {
    }

    public void addIconView(NendAdIconView iconView) {
        iconViews.add(iconView);
    }

    public void loadAd() {
        for (NendAdIconView iconView : iconViews) {
            iconView.setBackgroundColor(0xffffcc80);
        }
    }
}
