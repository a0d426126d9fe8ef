/*
 * Shows the app's settings screen by placing a preference fragment over the whole activity
 * content, with the status bar hidden. The fragment loads the preference layout, fills each
 * summary from the stored value or a fallback text, and keeps the summaries in step with later
 * edits through a SharedPreferences listener that is active only between onResume and onPause.
 * Choosing the image save folder is handed to SettingOfFolderForSavingImageUtil, which stores the
 * chosen path itself and reports it back through changeSummaryOfPreferenceScreen. The public key
 * and default constants name the stored values and their fallbacks.
 */
package com.soltavia.android.fishsize3;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

public class Setting extends Activity {

    /**
     * Each key that the fragment passes to findPreference must match a key declared in
     * R.xml.pref_setting, because findPreference returns null for an unknown key and the call that
     * follows would then throw.
     */
    public static final String KEY_REFERENCE_NAME = "pref_reference_name";
    public static final String KEY_REFERENCE_CM = "pref_reference_cm";
    public static final String KEY_FLG_FREE_REVERSE = "pref_flg_free_reverse";
    public static final String KEY_FLG_FREE_ROTATE = "pref_flg_free_rotate";
    public static final String KEY_SIZE_COLOR = "pref_size_color";
    public static final String KEY_SIZE_TEXTSIZE = "pref_size_textsize";
    public static final String KEY_MEASURE_DISP = "pref_measure_disp";
    public static final String KEY_DATE_DISP = "pref_date_disp";
    public static final String KEY_MSG_COLOR = "pref_msg_color";
    public static final String KEY_UNIT_TYPE = "pref_unit_type";
    public static final String KEY_LAST_MEASURE_TOP = "pref_last_measure_top";
    public static final String KEY_LAST_MEASURE_TOP_2 = "pref_last_measure_top_2";
    public static final String KEY_LAST_DATE = "pref_last_date";
    public static final String KEY_LAST_MOD = "pref_last_mod";
    public static final String KEY_LAST_PAID_INFO_DATE = "pref_last_paid_info_date";
    public static final String KEY_FILE_PATH = "pref_file_path";

    public static final String KEY_FLG_CREATE_TEMP_PNG = "pref_flg_create_temp_png";
    public static final String KEY_FLG_CREATE_TEMP_PNG_2 = "pref_flg_create_temp_png_2";

    /**
     * Fallback reference lengths, used only as summary text when no length is stored yet; the
     * stored unit picks which one is shown, and 8.9 cm, 89.0 mm and 3.5 in (8.89 cm) are close to
     * one length.
     */
    public static final float DEFAULT_REFERENCE_CM = 8.9F;
    public static final float DEFAULT_REFERENCE_MM = 89.0F;
    public static final float DEFAULT_REFERENCE_IN = 3.5F;
    public static final float DEFAULT_REFERENCE_FT = 0.3F;

    public static final String KEY_VERSION = "pref_version";
    public static final String KEY_SAVE_DIR = "pref_save_dir";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replacing the content view with the fragment means the activity needs no layout of its
        // own.
        fragmentTransaction.replace(android.R.id.content, new PrefsFragment());
        fragmentTransaction.commit();
    }

    /**
     * Implements the folder dialog's callback so the save-folder summary can be refreshed once the
     * dialog has stored a new path.
     */
    public static class PrefsFragment extends PreferenceFragment implements SettingOfFolderForSavingImageUtil.ChangeSummaryListener {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must run before any findPreference call below, since the preferences exist only
            // after the XML is inflated.
            addPreferencesFromResource(R.xml.pref_setting);

            final EditTextPreference referenceName = (EditTextPreference) findPreference(KEY_REFERENCE_NAME);
            // getText is null when nothing is stored yet; the default name is then also written as
            // the stored text, so later reads and the change listener see a value.
            if (referenceName.getText() != null) {
                referenceName.setSummary(referenceName.getText());
            } else {
                referenceName.setText(getString(R.string.pref_reference_default));
                referenceName.setSummary(R.string.pref_reference_default);
            }

            ListPreference unitType = (ListPreference) findPreference(KEY_UNIT_TYPE);
            // getEntry is null when no stored value matches an entry, so a fixed text stands in;
            // each list preference below follows the same pattern.
            if (unitType.getEntry() != null) {
                unitType.setSummary(unitType.getEntry());
            } else {
                unitType.setSummary(R.string.pref_reference_size_unit);
            }

            final EditTextPreference referenceCm = (EditTextPreference) findPreference(KEY_REFERENCE_CM);
            // This block must come after the unit summary is set, because the fallback reads that
            // summary.
            if (referenceCm.getText() != null) {
                referenceCm.setSummary(referenceCm.getText());
            } else {
                // The unit's summary label picks the fallback: "cm" shows 8.9, "mm" shows 89.0,
                // "ft" shows 0.3, and any other label, including the fallback unit text, shows
                // 3.5; only the summary is set, nothing is stored.
                if (unitType.getSummary().equals("cm")) {
                    referenceCm.setSummary(String.valueOf(DEFAULT_REFERENCE_CM));
                } else if (unitType.getSummary().equals("mm")) {
                    referenceCm.setSummary(String.valueOf(DEFAULT_REFERENCE_MM));
                } else if (unitType.getSummary().equals("ft")) {
                    referenceCm.setSummary(String.valueOf(DEFAULT_REFERENCE_FT));
                } else {
                    referenceCm.setSummary(String.valueOf(DEFAULT_REFERENCE_IN));
                }
            }

            ListPreference sizeColor = (ListPreference) findPreference(KEY_SIZE_COLOR);
            if (sizeColor.getEntry() != null ) {
                sizeColor.setSummary(sizeColor.getEntry());
            } else {
                sizeColor.setSummary(R.string.list_color_black);
            }

            ListPreference sizeTextSize = (ListPreference) findPreference(KEY_SIZE_TEXTSIZE);
            if (sizeTextSize.getEntry() != null ) {
                sizeTextSize.setSummary(sizeTextSize.getEntry());
            } else {
                sizeTextSize.setSummary(R.string.list_textsize_50);
            }

            ListPreference measureDisp = (ListPreference) findPreference(KEY_MEASURE_DISP);
            if (measureDisp.getEntry() != null) {
                measureDisp.setSummary(measureDisp.getEntry());
            } else {
                measureDisp.setSummary(R.string.list_measure_disp_on);
            }

            ListPreference dateDisp = (ListPreference) findPreference(KEY_DATE_DISP);
            if (dateDisp.getEntry() != null) {
                dateDisp.setSummary(dateDisp.getEntry());
            } else {
                dateDisp.setSummary(R.string.list_date_disp_rd);
            }

            ListPreference msgColor = (ListPreference) findPreference(KEY_MSG_COLOR);
            if (msgColor.getEntry() != null) {
                msgColor.setSummary(msgColor.getEntry());
            } else {
                msgColor.setSummary(R.string.list_color_red);
            }

            PackageManager pm = getActivity().getPackageManager();
            // Stays empty when the package lookup fails, so the version summary shows blank text
            // instead of failing.
            String nowVersionName = "";
            try {
                nowVersionName = pm.getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // nowVersionName=""とする
            }

            PreferenceScreen prefVersion = (PreferenceScreen) findPreference(KEY_VERSION);
            prefVersion.setSummary(nowVersionName);

            //保存先フォルダを変更
            PreferenceScreen prefSaveDir = (PreferenceScreen) findPreference(KEY_SAVE_DIR);
            // Returning true marks the click as handled; the dialog writes the path itself and
            // calls back changeSummaryOfPreferenceScreen.
            prefSaveDir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingOfFolderForSavingImageUtil.openDialog(getActivity(), PrefsFragment.this, KEY_SAVE_DIR);
                    return true;
                }
            });
            //保存先フォルダ表示
            String filePath = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(KEY_SAVE_DIR, "");
            prefSaveDir.setSummary(filePath);


        }

        //フラグメントへ帰ってきたとき
        @Override
        public void onResume() {
            super.onResume();
            // Registered here and removed in onPause, so summaries are only updated while the
            // fragment is on screen.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(onPreferenceChangeListener);
        }

        //フラグメントから離れたとき
        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(onPreferenceChangeListener);
        }
        //preferenceの内容に変化があったとき
        SharedPreferences.OnSharedPreferenceChangeListener onPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Keys not listed, such as the save folder, are ignored here; the folder summary
                // is updated through the dialog callback.
                if (key.equals(KEY_REFERENCE_NAME)) {
                    EditTextPreference preference = (EditTextPreference) findPreference(key);
                    preference.setSummary(preference.getText());
                } else if (key.equals(KEY_REFERENCE_CM)) {
                    EditTextPreference preference = (EditTextPreference) findPreference(key);
                    try {
                        // Only numbers above zero are accepted. For "0", "-2" or "abc" a toast is
                        // shown and the text is reset to the current summary, for example "8.9";
                        // that reset stores the old value, which fires this listener again for the
                        // same key and normally passes the check.
                        if (Float.parseFloat(preference.getText()) > 0) {
                            preference.setSummary(preference.getText());
                        } else {
                            Toast.makeText(getActivity(), R.string.toast_msg_err_input,
                                    Toast.LENGTH_LONG).show();
                            preference.setText(preference.getSummary().toString());
                        }
                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(), R.string.toast_msg_err_input, Toast.LENGTH_LONG).show();
                        preference.setText(preference.getSummary().toString());
                    }

                } else if (key.equals(KEY_SIZE_COLOR)) {
                    // For list preferences the summary shows the chosen entry's label, not its
                    // stored value.
                    ListPreference preference = (ListPreference) findPreference(key);
                    preference.setSummary(preference.getEntry());
                } else if (key.equals(KEY_SIZE_TEXTSIZE)) {
                    ListPreference preference = (ListPreference) findPreference(key);
                    preference.setSummary(preference.getEntry());
                } else if (key.equals(KEY_MEASURE_DISP)) {
                    ListPreference preference = (ListPreference) findPreference(key);
                    preference.setSummary(preference.getEntry());
                } else if (key.equals(KEY_UNIT_TYPE)) {
                    ListPreference preference = (ListPreference) findPreference(key);
                    preference.setSummary(preference.getEntry());
                } else if (key.equals(KEY_DATE_DISP)) {
                    ListPreference preference = (ListPreference) findPreference(key);
                    preference.setSummary(preference.getEntry());
                } else if (key.equals(KEY_MSG_COLOR)) {
                    ListPreference preference = (ListPreference) findPreference(key);
                    preference.setSummary(preference.getEntry());
                }

            }
        };

        //保存先フォルダ変更のcallback
        @Override
        public void changeSummaryOfPreferenceScreen(String key, String summaryStr) {
            // The key is the one passed to openDialog, KEY_SAVE_DIR here.
            PreferenceScreen prefSaveDir = (PreferenceScreen) findPreference(key);
            prefSaveDir.setSummary(summaryStr);
        }
    }
}
