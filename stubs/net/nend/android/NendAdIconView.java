/*
 * Stand-in for the icon ad view of the nend ad service, which is not rebuilt here: it inflates
 * from a layout, and NendAdIconLoader fills it with one plain solid square. It shows no title and
 * keeps no space around the icon.
 */
package net.nend.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NendAdIconView extends View {

    public NendAdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconSpaceEnabled(boolean enabled) {
    }

    /**
     * No-op here; nend hides the title.
     */
    public void setTitleVisible(boolean visible) {
    }
}
