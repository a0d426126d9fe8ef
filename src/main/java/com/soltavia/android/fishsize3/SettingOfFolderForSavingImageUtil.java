/*
 * Lets the user pick an image save folder with a chain of list dialogs, starting at the external
 * storage root. openDialog stores the callback and preference key in static fields; each dialog
 * lists save, clear and back, followed by the sorted subfolders of the current path. Picking a
 * folder or back opens a new dialog for that path, while save or clear writes the path, or an
 * empty string, to the default SharedPreferences and notifies the callback. Because the state is
 * static, only one picking session is tracked at a time, and a new openDialog replaces the
 * previous key and callback.
 */
package com.soltavia.android.fishsize3;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Preferenceで画像保存先フォルダを設定する.
 */
public class SettingOfFolderForSavingImageUtil {
    /**
     * Every path handled here ends in "/", which the back step and the folder joining rely on.
     */
    private static final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + "/";
    private static String mPref_key;
    private static ChangeSummaryListener csListener;

    /**
     * 呼び出しもと用のcallback
     */
    public interface ChangeSummaryListener {
        void changeSummaryOfPreferenceScreen(String key, String summaryStr);
    }

    /**
     * 呼び出し口
     */
    public static void openDialog(Context context, ChangeSummaryListener listener, String preferenceKey) {
        // 呼び出し元へ変更後の保存先フォルダを送り付けるcallback
        csListener = listener;
        mPref_key = preferenceKey;
        //rootフォルダから始める
        openFreeSelectDialog(context, ROOT_PATH);
    }

    /**
     * 画像保存先フォルダをSharedPreferencesに保存
     */
    private static void setFolderPathToPref(Context context, String folderPath) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(mPref_key, folderPath);
        editor.apply();
        editor.commit();
        // The callback is skipped only when openDialog was given null.
        if (csListener != null) {
            csListener.changeSummaryOfPreferenceScreen(mPref_key, folderPath);
        }
    }

    /**
     * 自由にフォルダを選択
     *
     */
    private static void openFreeSelectDialog(final Context context, final String parentPath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(parentPath);
        try {
            File dir = new File(parentPath);
            // listFiles() returns null for an unreadable folder, which then lists no folders but
            // still offers save, clear and back.
            File[] files = dir.listFiles();
            if (files == null) {
                files = new File[0];
            }
            ArrayList<String> list = new ArrayList<>();
            for (File file : files) {
                if (file.isDirectory()) {
                    list.add(file.getName() + "/");
                }
            }
            // Sorting happens before the action items are inserted, so save, clear and back stay
            // at indexes 0 to 2, which the click switch depends on.
            Collections.sort(list);
            //操作用の項目を先頭に追加
            list.add(0, context.getString(R.string.pref_dir_list_save));
            list.add(1, context.getString(R.string.pref_dir_list_clear));
            list.add(2, context.getString(R.string.pref_dir_list_back));
            final String[] items = list.toArray(new String[0]);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int index) {
                    switch (index) {
                        case 0 ://保存ボタン
                            //結果をSharedPreferencesに保存
                            setFolderPathToPref(context, parentPath);
                            break;
                        case 1 ://clearボタン
                            //SharedPreferencesの保存先フォルダを削除
                             setFolderPathToPref(context, "");
                            break;
                        case 2 ://backボタン
                            //rootフォルダより上には行かない。rootフォルダで戻ろうとしたら警告を表示
                            if (parentPath.equals(ROOT_PATH)) {
                                Toast.makeText(context, R.string.toast_msg_warn_back, Toast.LENGTH_SHORT).show();
                                openFreeSelectDialog(context, parentPath);
                            } else {
                                //parentPathからもう一つ上の親のフォルダパスを取得
                                String checkStr = parentPath.substring(0, parentPath.length() - 1);
                                String grandParentPath = checkStr.substring(0, checkStr.lastIndexOf("/") + 1);
                                openFreeSelectDialog(context, grandParentPath);
                            }

                            break;
                        default:
                            // Folder items already end in "/", so "/sdcard/" plus "DCIM/" gives
                            // "/sdcard/DCIM/".
                            openFreeSelectDialog(context, parentPath+items[index]);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("ITJ",e.getMessage());
        }
        // If building the list failed, the dialog is still shown with only its title.
        AlertDialog dialog = builder.create();
        dialog.show();
    }


}
