/*
 * Tests the two measuring screens, SizeMeasure and SizeMeasure2, on a photo handed over from
 * FishSize through Photos.pick. They cover the lengths drawn on the confirm image, saving into a
 * chosen folder or the public Pictures folder, sharing, the one-time free reverse and rotate
 * features, swipe paging, and long-press repeat. A Canvas shadow records every drawText string so
 * the lengths can be checked as text. Tests seed the save folder in default preferences first,
 * then read the file system, started intents, toasts and private fields through ReflectionHelpers.
 */
package com.soltavia.android.fishsize3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import host.MediaStoreProvider;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SizeMeasureTest.TextRecordingCanvas.class)
public class SizeMeasureTest {

    /** Records the text drawn on any canvas, so that the lengths written on the image can be read. */
    @Implements(Canvas.class)
    public static class TextRecordingCanvas extends ShadowLegacyCanvas {
        /**
         * Static, so it is shared by all canvases and outlives a test. setUp clears it, and
         * measureTwoBars clears it again before the final Enter.
         */
        static final List<String> texts = new ArrayList<>();

        @Implementation
        @Override
        protected void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            // Calling super keeps the legacy canvas shadow's own behaviour after recording.
            super.drawText(text, x, y, paint);
        }
    }

    private SharedPreferences prefs;
    private File saveDir;
    private SizeMeasure activity;

    @Before
    public void setUp() {
        // A fresh provider per test, since Photos.pick inserts the picked photo's row and the
        // tests here read rows back by the URI they were given.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Tests that save here store this path in KEY_SAVE_DIR, some with a trailing slash and
        // some without, so both forms are exercised.
        saveDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved");
        saveDir.mkdirs();
        TextRecordingCanvas.texts.clear();
    }

    /**
     * Photos.pick builds its own FishSize, grants storage, picks a new fish.jpg and returns the
     * intent that opens SizeMeasure.
     */
    private void startMeasure() throws IOException {
        ActivityController<SizeMeasure> controller =
                Robolectric.buildActivity(SizeMeasure.class, Photos.pick()).setup();
        // Focus is sent before any click, as a shown screen would receive it.
        controller.windowFocusChanged(true);
        activity = controller.get();
    }

    private void click(int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
        }
    }

    /** Reference 70..220 px for the default 8.9 cm; bar 1 100..220 px, bar 2 100..280 px. */
    private void measureTwoBars() throws IOException {
        startMeasure();
        click(R.id.btnLeft2, 1);
        click(R.id.btnEnter, 1);
        click(R.id.btnNext, 1);
        click(R.id.btnRight12, 2);
        // Cleared just before the last Enter, so the list holds only the text the confirm screen
        // draws.
        TextRecordingCanvas.texts.clear();
        click(R.id.btnEnter, 1);
    }

    @Test
    public void confirmScreenWritesEachBarInReferenceUnits() throws IOException {
        measureTwoBars();

        // From the reference of 150 px for 8.9 cm, bar 1 (120 px) works out to 7.12 and bar 2 (180
        // px) to 10.68. The expected 7.2 and 10.7 match each value rounded up to one decimal.
        assertTrue(TextRecordingCanvas.texts.toString(), TextRecordingCanvas.texts.contains("7.2cm"));
        assertTrue(TextRecordingCanvas.texts.toString(), TextRecordingCanvas.texts.contains("10.7cm"));
    }

    @Test
    public void saveWritesTheImageIntoTheChosenFolderAndShowsTheDoneScreen() throws IOException {
        prefs.edit().putString(Setting.KEY_SAVE_DIR, saveDir.getPath() + "/").commit();
        measureTwoBars();
        click(R.id.btnEnter, 1);

        File[] saved = saveDir.listFiles();
        assertEquals(1, saved.length);
        // The saved name must be fishsize_ followed by an 8-digit date and 6-digit time.
        assertTrue(saved[0].getName().matches("fishsize_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(320, ImageIO.read(saved[0]).getWidth());
        assertEquals(activity.getString(R.string.toast_msg_save), ShadowToast.getTextOfLatestToast());
        // Saving is expected to record 60 as the last measure top.
        assertEquals(60, prefs.getInt(Setting.KEY_LAST_MEASURE_TOP, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLine).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnApp).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnEnter).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void saveWithoutAFolderUsesTheMediaStoreFolderAndSharesTheFile() throws IOException {
        // No save folder is set, so the file is expected among the fishsize_ files in the public
        // Pictures folder.
        measureTwoBars();
        click(R.id.btnEnter, 1);

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File[] saved = pictures.listFiles((dir, name) -> name.startsWith("fishsize_"));
        assertEquals(1, saved.length);
        click(R.id.btnLine, 1);
        assertEquals("line://msg/image/" + saved[0].getPath(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        click(R.id.btnApp, 1);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The shared stream is a media-store URI whose row points at the saved file, so the app
        // must register the file before sharing it.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (Cursor row = activity.getContentResolver().query(stream, null, null, null, null)) {
            row.moveToFirst();
            assertEquals(saved[0].getPath(), row.getString(row.getColumnIndex("_data")));
        }
        click(R.id.btnBack, 1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareWithoutLineOrAnotherAppShowsTheirErrors() throws IOException {
        measureTwoBars();
        click(R.id.btnEnter, 1);
        // Turned on only after saving, so the save still works. From here any start that nothing
        // resolves throws, and each share button is expected to show its error toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);

        click(R.id.btnLine, 1);
        assertEquals(activity.getString(R.string.toast_msg_err_line), ShadowToast.getTextOfLatestToast());
        click(R.id.btnApp, 1);
        assertEquals(activity.getString(R.string.toast_msg_err_outapp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveIntoAMissingFolderShowsTheSaveError() throws IOException {
        // The folder is never created, so saving must fail and Enter stays visible for another
        // try.
        prefs.edit().putString(Setting.KEY_SAVE_DIR, new File(saveDir, "missing").getPath()).commit();
        measureTwoBars();
        click(R.id.btnEnter, 1);

        assertEquals(activity.getString(R.string.toast_msg_err_save), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnEnter).getVisibility());
    }

    @Test
    public void saveOverAnExistingNameNumbersTheNewFile() throws IOException {
        prefs.edit().putString(Setting.KEY_SAVE_DIR, saveDir.getPath()).commit();
        // A file is created for every second of the coming minute, so the save's timestamped name
        // is taken whenever it lands. The new file must then gain a "1" before .jpg.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN);
        long now = new Date().getTime();
        List<String> taken = new ArrayList<>();
        for (int second = 0; second < 60; second++) {
            taken.add("fishsize_" + format.format(new Date(now + second * 1000L)) + ".jpg");
            new File(saveDir, taken.get(second)).createNewFile();
        }
        measureTwoBars();
        click(R.id.btnEnter, 1);

        List<String> names = new ArrayList<>(Arrays.asList(saveDir.list()));
        names.removeAll(taken);
        assertEquals(1, names.size());
        assertTrue(names.get(0), names.get(0).matches("fishsize_\\d{8}_\\d{6}1\\.jpg"));
    }

    @Test
    public void reverseTurnsTheSavedImageOnceThenOnlyToasts() throws IOException {
        prefs.edit().putString(Setting.KEY_SAVE_DIR, saveDir.getPath()).commit();
        measureTwoBars();
        // Reverse before saving turns the image, which comes out 240 wide instead of 320, and sets
        // the free-reverse flag to 1.
        click(R.id.btnRotate, 1);
        click(R.id.btnEnter, 1);

        File[] saved = saveDir.listFiles();
        assertEquals(240, ImageIO.read(saved[0]).getWidth());
        assertEquals(1, prefs.getInt(Setting.KEY_FLG_FREE_REVERSE, 0));

        measureTwoBars();
        // The second reverse only toasts, so the next saved file keeps the unturned 320 width.
        click(R.id.btnRotate, 1);
        assertEquals(activity.getString(R.string.toast_msg_err_free_paid), ShadowToast.getTextOfLatestToast());
        click(R.id.btnEnter, 1);
        // Excludes the first save, leaving only the newly saved file.
        File[] both = saveDir.listFiles((dir, name) -> !name.equals(saved[0].getName()));
        assertEquals(320, ImageIO.read(both[0]).getWidth());
    }

    @Test
    public void referenceEdgesTogetherKeepBothMeasureScreensOnTheReferenceStep() throws IOException {
        startMeasure();
        // Ten clicks on each button bring both reference edges together. Next then stays hidden,
        // so a zero-length reference cannot move on to the bars.
        click(R.id.btnLeft2, 10);
        click(R.id.btnLeft12, 10);
        click(R.id.btnEnter, 1);
        assertEquals(View.GONE, activity.findViewById(R.id.btnNext).getVisibility());

        click(R.id.btnRotate, 1);
        // Rotate opens SizeMeasure2, where 20 alternating clicks must likewise leave Next hidden.
        ActivityController<SizeMeasure2> controller =
                Robolectric.buildActivity(SizeMeasure2.class, shadowOf(activity).getNextStartedActivity()).setup();
        controller.windowFocusChanged(true);
        SizeMeasure2 free = controller.get();
        for (int i = 0; i < 20; i++) {
            free.findViewById(R.id.btnLeft2).performClick();
            free.findViewById(R.id.btnLeft12).performClick();
        }
        free.findViewById(R.id.btnEnter).performClick();
        assertEquals(View.GONE, free.findViewById(R.id.btnNext).getVisibility());
    }

    /**
     * A 200 px horizontal move at height 100, sent as a down and an up event.
     */
    private void swipe(float fromX, float toX) {
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void swipesShiftTheViewOneStepEachWayAtMost() throws IOException {
        startMeasure();

        // Two left swipes stop at -1 and three right swipes stop at 1, so each swipe moves one
        // step and the position stays in -1..1.
        swipe(250, 50);
        swipe(250, 50);
        assertEquals(-1, (int) ReflectionHelpers.getField(activity, "mPosition_x"));
        swipe(50, 250);
        swipe(50, 250);
        swipe(50, 250);
        assertEquals(1, (int) ReflectionHelpers.getField(activity, "mPosition_x"));
    }

    @Test
    public void longPressRepeatsAMoveUntilRelease() throws IOException {
        startMeasure();
        View right = activity.findViewById(R.id.btnRight1);

        // The long click starts a repeating move that the idled main looper runs. After 50 ms the
        // field must stand at 100 + 2 * 11.
        right.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        int held = ReflectionHelpers.getField(activity, "scale_x11");
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Idling another 50 ms after release must leave the value unchanged, proving ACTION_UP
        // stopped the repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        assertEquals(100 + 2 * 11, held);
        assertEquals(held, (int) ReflectionHelpers.getField(activity, "scale_x11"));

        right.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        // Read after the cancel and before idling, so any further move would show as a difference.
        int cancelled = ReflectionHelpers.getField(activity, "scale_x11");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(cancelled, (int) ReflectionHelpers.getField(activity, "scale_x11"));
    }

    @Test
    public void freeMeasureSavesOnceThenItsButtonOnlyToasts() throws IOException {
        prefs.edit().putString(Setting.KEY_SAVE_DIR, saveDir.getPath()).commit();
        startMeasure();
        click(R.id.btnRotate, 1);
        Intent freeIntent = shadowOf(activity).getNextStartedActivity();
        // Rotate on SizeMeasure must open SizeMeasure2 while the free rotate is unused.
        assertEquals(SizeMeasure2.class.getName(), freeIntent.getComponent().getClassName());

        ActivityController<SizeMeasure2> controller = Robolectric.buildActivity(SizeMeasure2.class, freeIntent).setup();
        controller.windowFocusChanged(true);
        SizeMeasure2 free = controller.get();
        free.findViewById(R.id.btnEnter).performClick();
        free.findViewById(R.id.btnRight12).performClick();
        free.findViewById(R.id.btnDown1).performClick();
        free.findViewById(R.id.btnDown1).performClick();
        TextRecordingCanvas.texts.clear();
        free.findViewById(R.id.btnEnter).performClick();
        // The bar adjusted in free measure must be drawn as 11.2cm on the confirm image.
        assertTrue(TextRecordingCanvas.texts.toString(), TextRecordingCanvas.texts.contains("11.2cm"));
        free.findViewById(R.id.btnEnter).performClick();

        // The second Enter saves exactly one file and writes temp2.png. It marks free rotate used
        // and stores 100 as the second screen's last top. The -1 default shows the first screen's
        // key was never written.
        assertEquals(1, saveDir.listFiles().length);
        assertTrue(new File(free.getFilesDir(), "temp2.png").exists());
        assertEquals(1, prefs.getInt(Setting.KEY_FLG_FREE_ROTATE, 0));
        assertEquals(100, prefs.getInt(Setting.KEY_LAST_MEASURE_TOP_2, 0));
        assertEquals(-1, prefs.getInt(Setting.KEY_LAST_MEASURE_TOP, -1));
        // Back from SizeMeasure2 returns to FishSize.
        free.findViewById(R.id.btnBack).performClick();
        assertEquals(FishSize.class.getName(),
                shadowOf(free).getNextStartedActivity().getComponent().getClassName());

        // Once free rotate is spent, Rotate only shows the paid-feature toast and starts nothing.
        startMeasure();
        click(R.id.btnRotate, 1);
        assertEquals(activity.getString(R.string.toast_msg_err_free_paid), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
