/*
 * Exercises the Setting preference screen as FishSize's Setting button opens it. The tests check
 * the summary shown for each preference and how it follows edits, the validation of the reference
 * length and its unit-dependent default, and the save-folder picker dialog. Every test shares the
 * app's default SharedPreferences and may seed them before opening. Dialogs are driven by clicking
 * list items and reading the newest one back through ShadowDialog.
 */
package com.soltavia.android.fishsize3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    /**
     * The same store Setting writes to. A test can seed a value before openSettings, as the unit
     * test does, or read back what the screen saved.
     */
    private SharedPreferences prefs;
    /**
     * Assigned only by openSettings, so every helper that reads it needs the screen opened first.
     */
    private PreferenceFragment settings;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Opens the settings as FishSize's Setting button does. */
    private void openSettings() {
        FishSize main = Robolectric.buildActivity(FishSize.class).setup().get();
        main.findViewById(R.id.btnSetting).performClick();
        // Building Setting from the very intent FishSize started checks that the button really
        // targets Setting. The fragment is then found in android.R.id.content.
        Setting activity = Robolectric.buildActivity(Setting.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private String summary(String key) {
        // String.valueOf turns a null summary into "null" instead of throwing, so an unset summary
        // fails with a readable value.
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    @Test
    public void everyPreferenceShowsItsSummaryAndFollowsChanges() {
        openSettings();

        // With empty preferences these are the default summaries.
        assertEquals("card", summary(Setting.KEY_REFERENCE_NAME));
        assertEquals("cm", summary(Setting.KEY_UNIT_TYPE));
        assertEquals("8.9", summary(Setting.KEY_REFERENCE_CM));
        assertEquals("Black", summary(Setting.KEY_SIZE_COLOR));
        assertEquals("Medium", summary(Setting.KEY_SIZE_TEXTSIZE));
        assertEquals("Scale", summary(Setting.KEY_MEASURE_DISP));
        assertEquals("Bottom right", summary(Setting.KEY_DATE_DISP));
        assertEquals("Red", summary(Setting.KEY_MSG_COLOR));
        assertEquals("1.0", summary(Setting.KEY_VERSION));
        assertEquals("", summary(Setting.KEY_SAVE_DIR));

        ((ListPreference) settings.findPreference(Setting.KEY_SIZE_COLOR)).setValue("0000ff");
        assertEquals("Blue", summary(Setting.KEY_SIZE_COLOR));
        ((EditTextPreference) settings.findPreference(Setting.KEY_REFERENCE_NAME)).setText("coin");
        assertEquals("coin", summary(Setting.KEY_REFERENCE_NAME));
    }

    @Test
    public void referenceLengthTakesOnlyPositiveNumbers() {
        openSettings();
        EditTextPreference length = (EditTextPreference) settings.findPreference(Setting.KEY_REFERENCE_CM);

        // A non-number must be refused with the input error toast, and the stored value stays at
        // the default 8.9.
        length.setText("abc");
        assertEquals(settings.getString(R.string.toast_msg_err_input), ShadowToast.getTextOfLatestToast());
        assertEquals("8.9", prefs.getString(Setting.KEY_REFERENCE_CM, null));
        length.setText("12.5");
        assertEquals("12.5", summary(Setting.KEY_REFERENCE_CM));
        // Clearing toasts here proves the error read next comes from "0", since "12.5" is accepted
        // without one.
        ShadowToast.reset();
        length.setText("0");
        assertEquals(settings.getString(R.string.toast_msg_err_input), ShadowToast.getTextOfLatestToast());
        assertEquals("12.5", prefs.getString(Setting.KEY_REFERENCE_CM, null));
        assertEquals("12.5", summary(Setting.KEY_REFERENCE_CM));
    }

    @Test
    public void referenceLengthDefaultFollowsTheUnit() {
        // commit() writes synchronously, so Setting reads "mm" as it builds. The default 8.9 cm
        // then shows as 89.0, ten times larger.
        prefs.edit().putString(Setting.KEY_UNIT_TYPE, "mm").commit();
        openSettings();

        assertEquals("mm", summary(Setting.KEY_UNIT_TYPE));
        assertEquals("89.0", summary(Setting.KEY_REFERENCE_CM));
    }

    private AlertDialog openSaveFolder() {
        Preference saveDir = settings.findPreference(Setting.KEY_SAVE_DIR);
        // The click listener is called directly, which opens the picker without clicking the
        // preference row.
        saveDir.getOnPreferenceClickListener().onPreferenceClick(saveDir);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> items(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    private AlertDialog choose(AlertDialog dialog, String item) {
        int index = items(dialog).indexOf(item);
        // Each item click replaces the picker with a new dialog, which is returned as the latest
        // one.
        dialog.getListView().performItemClick(null, index, index);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void saveFolderPickerBrowsesFromStorageRoot() {
        // ROOT_PATH is read reflectively so the test creates folders where the picker starts. The
        // concatenations below assume it ends with a separator.
        String root = ReflectionHelpers.getStaticField(SettingOfFolderForSavingImageUtil.class, "ROOT_PATH");
        new File(root, "b_fish").mkdirs();
        new File(root, "a_fish/deep").mkdirs();
        List<String> folders = new ArrayList<>();
        // The expected listing is built from the real directories at the root, each with a
        // trailing slash and sorted in natural order, after the three command entries.
        for (File file : new File(root).listFiles(File::isDirectory)) {
            folders.add(file.getName() + "/");
        }
        folders.sort(null);
        openSettings();

        AlertDialog top = openSaveFolder();
        List<String> expected = new ArrayList<>(Arrays.asList("[Save]", "[Clear]", "[Back]"));
        expected.addAll(folders);
        assertEquals(expected, items(top));
        AlertDialog aFish = choose(top, "a_fish/");
        assertEquals(Arrays.asList("[Save]", "[Clear]", "[Back]", "deep/"), items(aFish));
        // Save in a_fish/deep must store the full path with a trailing slash, and the summary must
        // show the same text.
        choose(choose(aFish, "deep/"), "[Save]");
        assertEquals(root + "a_fish/deep/", prefs.getString(Setting.KEY_SAVE_DIR, null));
        assertEquals(root + "a_fish/deep/", summary(Setting.KEY_SAVE_DIR));

        // Back from a_fish returns to the root listing, and Back at the root only shows the
        // warning toast.
        AlertDialog back = choose(choose(openSaveFolder(), "a_fish/"), "[Back]");
        assertEquals(expected, items(back));
        choose(back, "[Back]");
        assertEquals(settings.getString(R.string.toast_msg_warn_back), ShadowToast.getTextOfLatestToast());
        // Clear stores an empty string rather than removing the key.
        choose(openSaveFolder(), "[Clear]");
        assertEquals("", prefs.getString(Setting.KEY_SAVE_DIR, null));
        assertEquals("", summary(Setting.KEY_SAVE_DIR));
    }
}
