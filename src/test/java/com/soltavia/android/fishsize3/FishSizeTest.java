/*
 * Drives the FishSize main screen under Robolectric: the logo and ad layout, the pro-version
 * offer, the quit confirmation, the storage permission for the Folder button, and the camera path.
 * Before each test, setUp builds a fresh activity after registering the media provider. Photos
 * plays the user's part in picking an image. Results are read back from started intents, the
 * latest dialog and toast, and the default SharedPreferences, where FishSize records the chosen
 * file before starting SizeMeasure.
 */
package com.soltavia.android.fishsize3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.LinearLayout;

import host.MediaStoreProvider;
import java.io.File;
import java.io.IOException;

import net.nend.android.NendAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FishSizeTest {

    /**
     * Kept so tests can send window-focus changes and recreate the screen; activity stays the
     * instance it returned until recreate() is called.
     */
    private ActivityController<FishSize> controller;
    private FishSize activity;

    @Before
    public void setUp() {
        // MediaStore image URIs resolve to MediaStoreProvider's in-memory table, registered anew
        // before each test, so the first row any test inserts gets id 1.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before any test clicks them.
        controller = Robolectric.buildActivity(FishSize.class).setup();
        activity = controller.get();
    }

    /**
     * Idling the main looper after the click runs whatever the button posted, such as dismissing
     * the dialog or starting an activity, before the test asserts on it.
     */
    private void click(DialogInterface dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainScreenDrawsLogoAndOffersProVersionOncePerDay() {
        // Focus is sent first, because the assertions below expect the scaled logo and the offer
        // dialog to exist once the window is focused.
        controller.windowFocusChanged(true);

        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        // The logo bitmap is expected to be scaled to exactly the display height.
        Bitmap background = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivMainImg)).getDrawable()).getBitmap();
        assertEquals(screen.y, background.getHeight());
        assertTrue(((LinearLayout) activity.findViewById(R.id.layout_ad)).getChildAt(0) instanceof NendAdView);
        AlertDialog proInfo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(proInfo.isShowing());
        click(proInfo, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.soltavia.android.fishsize.pro", store.getDataString());

        // A second loss and gain of focus leaves the same dialog as the latest one, so the offer
        // is not shown again that day.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertSame(proInfo, ShadowDialog.getLatestDialog());
    }

    @Test
    public void proVersionOpensOnTheWebWithoutAStoreApp() {
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.soltavia.android.fishsize.pro"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        controller.windowFocusChanged(true);

        // The web intent must be the one actually started, with the same http data string.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void endAsksBeforeQuittingAndNoKeepsTheApp() {
        // Negative on the End confirmation must leave the activity running.
        activity.findViewById(R.id.btnEnd).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // The back press builds its own confirmation rather than reshowing the earlier one, and
        // its positive button finishes the screen.
        assertNotSame(confirm, again);
        click(again, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void folderAsksForStorageThenPicksAPhotoAndStartsMeasuring() throws IOException {
        // No storage permission is granted yet, so Folder must first request
        // WRITE_EXTERNAL_STORAGE instead of opening a picker.
        activity.findViewById(R.id.btnFolder).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Answering denied must show the gallery error toast and start the permission intent
        // again. The null read after it proves no picker was opened.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.toast_msg_err_gallery_p), ShadowToast.getTextOfLatestToast());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With the permission granted, Photos.pick clicks Folder again, answers the ACTION_PICK
        // with a media row whose _data is the JPEG path, and returns whatever FishSize starts
        // next.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = Photos.writeJpeg("fish.jpg");
        Intent measure = Photos.pick(activity, photo);

        assertEquals(SizeMeasure.class.getName(), measure.getComponent().getClassName());
        // Defaults of null, 0 and -1 make an absent key fail each check. The two temp PNG flags
        // must be stored as 0, not merely missing.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(photo.getPath(), prefs.getString(Setting.KEY_FILE_PATH, null));
        assertEquals(photo.lastModified(), prefs.getLong(Setting.KEY_LAST_MOD, 0));
        assertEquals(0, prefs.getInt(Setting.KEY_FLG_CREATE_TEMP_PNG, -1));
        assertEquals(0, prefs.getInt(Setting.KEY_FLG_CREATE_TEMP_PNG_2, -1));
    }

    @Test
    public void pickedImageWithoutAFileShowsTheFileError() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // A media row with null _data leaves FishSize nothing to open, so pick returns null and
        // the file error toast is expected.
        assertNull(Photos.pick(activity, null));
        assertEquals(activity.getString(R.string.toast_msg_err_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraTakesAPhotoRegistersItAndStartsMeasuring() throws IOException {
        // Both storage roots point at the app's writable external files folder, so the camera
        // output and the DCIM copy land where the test can read them.
        File storage = activity.getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        activity.findViewById(R.id.btnCamera).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.soltavia.android.fishsize3.fileprovider", output.getAuthority());
        Photos.writeJpeg(activity.getContentResolver().openOutputStream(output));
        // The result carries null data, so the app must rely on the output URI it put in the
        // capture intent.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        // The photo is expected under DCIM/Camera with the output URI's file name and a non-empty
        // body.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Camera/" + output.getLastPathSegment());
        assertTrue(photo.length() > 0);
        // Row 1 is the first insert since setUp registered the provider, so this is the row the
        // app registered for the captured photo.
        try (Cursor row = activity.getContentResolver().query(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), null, null, null, null)) {
            row.moveToFirst();
            assertEquals(photo.getPath(), row.getString(row.getColumnIndex("_data")));
        }
        assertEquals(SizeMeasure.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(photo.getPath(), PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(Setting.KEY_FILE_PATH, null));

        // The main screen may be recreated while the camera app runs.
        activity.findViewById(R.id.btnCamera).performClick();
        // The result goes to a recreated screen, which must still know the second output URI.
        // onActivityResult is called on it directly because receiveResult would target the old
        // instance.
        ShadowActivity.IntentForResult again = shadowOf(activity).getNextStartedActivityForResult();
        FishSize recreated = controller.recreate().get();
        recreated.onActivityResult(again.requestCode, Activity.RESULT_OK, null);
        Uri second = again.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(new File(photo.getParent(), second.getLastPathSegment()).getPath(),
                PreferenceManager.getDefaultSharedPreferences(activity).getString(Setting.KEY_FILE_PATH, null));
    }
}
