package com.soltavia.android.fishsize3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FishSizeTest {

    @Test
    public void mainScreenDrawsLogoAndOffersProVersionOncePerDay() {
        ActivityController<FishSize> controller = Robolectric.buildActivity(FishSize.class).setup();
        FishSize activity = controller.get();
        controller.windowFocusChanged(true);

        ImageView logo = activity.findViewById(R.id.ivMainImg);
        assertTrue(logo.getDrawable() instanceof BitmapDrawable);
        LinearLayout ad = activity.findViewById(R.id.layout_ad);
        assertEquals(1, ad.getChildCount());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.soltavia.android.fishsize.pro", store.getDataString());
    }

    @Test
    public void endAsksBeforeQuittingAndNoKeepsTheApp() {
        FishSize activity = Robolectric.buildActivity(FishSize.class).setup().get();

        activity.findViewById(R.id.btnEnd).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(confirm, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
