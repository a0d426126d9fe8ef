/*
 * Main screen activity: it shows the logo background and nend banner, icon and interstitial ads,
 * and routes four buttons through btnClick to exit, open Setting, pick a gallery image or take a
 * camera photo. Picking or capturing first passes a runtime storage-permission check, then
 * startActivityForResult. onActivityResult turns the image into a file path, stores it with its
 * modification time in default shared preferences and starts SizeMeasure. mLogoDisp is shared
 * state: actions that leave the screen set it so the next focus gain redraws the background.
 * mImageUri and mFilePath carry a pending camera shot across the capture and any recreation.
 */
package com.soltavia.android.fishsize3;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.nend.android.NendAdIconLoader;
import net.nend.android.NendAdIconView;
import net.nend.android.NendAdInterstitial;
import net.nend.android.NendAdView;

public class FishSize extends Activity implements NendAdInterstitial.OnClickListener, NendAdInterstitial.OnCompletionListener{
    private static final int FLG_AD_HOME_BANNER_LEFT = 1;
    private static final int FLG_AD_HOME_BANNER_RIGHT = 1;
    public static final int FLG_AD_HOME_FULL_PAGE1 = 1;
    public static final int FLG_AD_HOME_FULL_PAGE2 = 1;
    public static final int AD_VIEW_RND_SAVE = 1;
    public static final int AD_VIEW_RND_START = 999;

    /**
     * Button ids passed to btnClick; each of the four buttons forwards exactly one of these.
     */
    private static final int MENU_END = 0;
    private static final int MENU_SETTING = 1;
    private static final int MENU_FOLDER = 2;
    private static final int MENU_CAMERA = 3;
    private static final String AD_NEND_APIKEY = "YOUR_NEND_INTERSTITIAL_API_KEY"; //fullscreen
    private static final int AD_NEND_SPOTID = 0;
    private static final String AD_NEND_BANNER_APIKEY = "YOUR_NEND_BANNER_API_KEY"; // banner
    private static final int AD_NEND_BANNER_SPOTID = 0;
    private static final String AD_NEND_ICON_APIKEY = "YOUR_NEND_ICON_API_KEY"; // icon
    private static final int AD_NEND_ICON_SPOTID = 0;
    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState.
     */
    private static final String KEY_IMAGE_URI = "KEY_IMAGE_URI";
    private static final String KEY_FILE_PATH = "KEY_FILE_PATH";
    /**
     * Request codes are distinct so onActivityResult and onRequestPermissionsResult can tell the
     * flows apart; a granted permission code leads back to btnClick with MENU_FOLDER or
     * MENU_CAMERA.
     */
    private static final int REQUEST_GALLERY_PICTURE = 10000001;
    private static final int REQUEST_CAMERA_PICTURE  = 10000002;
    private static final int REQUEST_GALLERY_PERMISSION = 10000003;
    private static final int REQUEST_CAMERA_PERMISSION  = 10000004;
    /**
     * Absolute path of the image to measure: set from the gallery query, or to the planned camera
     * file before capture starts.
     */
    private String  mFilePath = "";
    /**
     * True means the next window-focus gain must hide the status bar and redraw the background;
     * set by every action that leaves this screen and cleared only after a successful redraw.
     */
    private boolean mLogoDisp = true;
    /**
     * True while the exit dialog is up; btnClick and showAlertDialog return at once while it is
     * set.
     */
    private boolean mAlertDialogDisp = false;
    /**
     * Content URI handed to the camera app as EXTRA_OUTPUT; non-null marks that a capture was set
     * up.
     */
    private Uri mImageUri;
    LinearLayout layout_ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fish_size);
        // アドビュー
        layout_ad = (LinearLayout) findViewById(R.id.layout_ad);
        // The interstitial is only preloaded here; this activity's click and completion callbacks
        // take no action.
        NendAdInterstitial.loadAd(this, AD_NEND_APIKEY, AD_NEND_SPOTID);
        // banner 広告表示
        NendAdView nendAdView = new NendAdView(this, AD_NEND_BANNER_SPOTID,
                AD_NEND_BANNER_APIKEY);
        // The banner view is built in code and added to layout_ad before it loads.
        layout_ad.addView(nendAdView);
        nendAdView.loadAd();
        // nend icon ads
        initNendAdIcon();
        //ボタンの設定------------------------------------------------------------------------------
        Button btnEnd = (Button) findViewById(R.id.btnEnd);
        // Each button only forwards its MENU_ id, so all dispatch and the exit-dialog guard live
        // in btnClick.
        btnEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {btnClick(MENU_END);}
        });
        Button btnSetting = (Button) findViewById(R.id.btnSetting);
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {btnClick(MENU_SETTING);}
        });
        Button btnFolder = (Button) findViewById(R.id.btnFolder);
        btnFolder.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {btnClick(MENU_FOLDER);}
        });
        Button btnCamera = (Button) findViewById(R.id.btnCamera);
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {btnClick(MENU_CAMERA);}
        });
    }
    @Override // 終了して戻ってきたときの描写処理
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        // Only a successful result proceeds; a cancelled gallery or camera request just re-arms
        // the background redraw.
        if (resultCode == RESULT_OK) {
            try {
                SimpleDateFormat sdf;
                Long   last_mod;
                String last_date;
                SharedPreferences settings;
                SharedPreferences.Editor editor;
                switch(requestCode){
                    case REQUEST_GALLERY_PICTURE :
                        // The DATA column holds the image's filesystem path and moveToNext places
                        // the cursor on the first row; a null path aborts with a toast.
                        String col[] = {MediaStore.Images.Media.DATA};
                        Cursor c = getContentResolver().query(intent.getData(), col, null, null, null);
                        c.moveToNext();
                        mFilePath = c.getString(0);
                        c.close();
                        if (mFilePath == null) {
                            Toast toast = Toast.makeText(this,R.string.toast_msg_err_file,Toast.LENGTH_SHORT);
                            toast.show();
                            mLogoDisp = true;
                            return;
                        }
                        // fall through
                    case REQUEST_CAMERA_PICTURE:
                        // Only the camera photo is inserted into the media store, since a picked
                        // gallery image is already listed there.
                        if (requestCode == REQUEST_CAMERA_PICTURE && mImageUri != null) {
                            registerDatabase(mFilePath);
                        }
                        sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN);
                        // lastModified gives 0 when the file does not exist, and that 0 is what
                        // gets stored and formatted.
                        last_mod = new File(mFilePath).lastModified();
                        last_date=sdf.format(last_mod);
                        // The path and timestamps reach SizeMeasure only through default shared
                        // preferences, with both temp-png flags reset to 0 for the new image;
                        // apply updates the in-memory preferences at once, before startActivity
                        // runs.
                        settings = PreferenceManager.getDefaultSharedPreferences(this);
                        editor=settings.edit();
                        editor.putLong("pref_last_mod",last_mod);
                        editor.putString("pref_last_date",last_date);
                        editor.putString("pref_file_path",mFilePath);
                        editor.putInt("pref_flg_create_temp_png",0);
                        editor.putInt("pref_flg_create_temp_png_2",0);
                        editor.apply();
                        Intent intents = new Intent(FishSize.this,SizeMeasure.class);
                        startActivity(intents);
                        mLogoDisp = true;
                        break;
                    default:break;
                }
            } catch (Exception e) {
                Log.d("ITJ",e.getMessage());
                Toast toast = Toast.makeText(this,R.string.toast_msg_err_file,Toast.LENGTH_SHORT);
                toast.show();
            }
        } else {
            switch (requestCode){
                case REQUEST_GALLERY_PICTURE:
                case REQUEST_CAMERA_PICTURE:
                    mLogoDisp = true;
                    break;
                default:break;
            }
        }
    }
    @Override // パーミッション許可後の処理
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the first result is checked because each request asks for a single permission.
        if (requestCode == REQUEST_GALLERY_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Retries the same button once permission is granted.
                btnClick(MENU_FOLDER);
            } else {
                Toast.makeText(this,R.string.toast_msg_err_gallery_p,Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                btnClick(MENU_CAMERA);
            } else {
                Toast.makeText(this,R.string.toast_msg_err_camera_p,Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override // フォーカス移動時の表示内容改変
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Work happens only on a focus gain while mLogoDisp is set, so each return from another
        // screen redraws once.
        if (hasFocus) {
            if (mLogoDisp) {
                try {
                    View decorView = getWindow().getDecorView();
                    int uiOption = View.SYSTEM_UI_FLAG_FULLSCREEN;        //ステータスバーを非表示
                    decorView.setSystemUiVisibility(uiOption);
                    setImageBackGround();
                    mLogoDisp = false;
                } catch (Exception e) {
                    mLogoDisp = true;
                }
                // The pro-version notice appears at most once per calendar day: today's
                // default-locale date string is compared with the one saved at the last showing,
                // and saved again before the dialog opens.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                DateFormat dateFormat = DateFormat.getDateInstance();
                Date dt = new Date();
                String last_paid_info   = dateFormat.format(dt);
                String last_paid_info_p = settings.getString("pref_last_paid_info_date","");
                if (!(last_paid_info_p.equals(last_paid_info))) {
                    settings.edit().putString("pref_last_paid_info_date",last_paid_info).apply();
                    AlertDialog alertDialog = new AlertDialog.Builder(FishSize.this)
                        .setMessage(R.string.msg_message_pro_info)
                        .setPositiveButton(R.string.msg_btn_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Uri  uri;
                                    Intent intentYes;
                                    // Opens the store listing through the market scheme and falls
                                    // back to the web page when no app handles that scheme.
                                    uri = Uri.parse("market://details?id=com.soltavia.android.fishsize.pro");
                                    intentYes = new Intent(Intent.ACTION_VIEW,uri);
                                    try {
                                        startActivity(intentYes);
                                    } catch (ActivityNotFoundException e) {
                                        intentYes = new Intent(Intent.ACTION_VIEW,
                                                               Uri.parse("http://play.google.com/store/apps/details?id=com.soltavia.android.fishsize.pro"));
                                        startActivity(intentYes);
                                    }
                                    // Re-arms the redraw for when focus comes back from the store.
                                    mLogoDisp = true;
                                }
                            })
                        .setNegativeButton(R.string.msg_btn_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int which) {}
                            }).show();
                }
            }
        }
    }

    @Override // 戻るボタンを押したときの終了確認
    public void onBackPressed() {
        // Back never finishes directly; it only opens the exit confirmation.
        showAlertDialog();
    }

    @Override // 回転時の保持
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mImageUri and mFilePath must survive recreation, since the camera app may run while this
        // activity is destroyed and the result needs them to register and store the photo.
        outState.putParcelable(KEY_IMAGE_URI, mImageUri);
        outState.putString(KEY_FILE_PATH, mFilePath);
    }
    @Override // 回転時の保持
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mImageUri = savedInstanceState.getParcelable(KEY_IMAGE_URI);
        mFilePath = savedInstanceState.getString(KEY_FILE_PATH, "");
    }
    // nend
    @Override
    public void onClick(NendAdInterstitial.NendAdInterstitialClickType clickType) {
        // No click type leads to any action.
        switch(clickType){
            default:
            break;
        }
    }
    @Override
    public void onCompletion(NendAdInterstitial.NendAdInterstitialStatusCode status) {
        // No completion status leads to any action.
        switch(status) {
            default:
            break;
        }
    }
    /**
     * Ids are the MENU_ constants; while the exit dialog is up every button is ignored.
     */
    private void btnClick(int id) {
        if (mAlertDialogDisp) {
            return;
        }
        Intent intents;
        switch (id)
        {
            case MENU_END :    // 終了
                // Exit goes through onBackPressed, so it shows the same confirmation dialog as the
                // back key.
                onBackPressed();
                break;
            case MENU_SETTING :    // 設定
                intents = new Intent(this, Setting.class);
                startActivity(intents);
                // Leaving the screen re-arms the background redraw for when focus returns.
                mLogoDisp = true;
                break;
            case MENU_FOLDER :    // ギャラリーから選択
                // Runtime permissions exist from API 23 on; when checkPermission returns false it
                // has already issued the request, and onRequestPermissionsResult calls btnClick
                // again on grant.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!checkPermission(REQUEST_GALLERY_PERMISSION)) {
                        return;
                    }
                }
                // The user picks any image; the returned content URI is turned into a path in
                // onActivityResult.
                intents = new Intent(Intent.ACTION_PICK);
                intents.setType("image/*");
                startActivityForResult(intents,REQUEST_GALLERY_PICTURE);
                mLogoDisp = true;
                break;
            case MENU_CAMERA :    // カメラで撮影
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!checkPermission(REQUEST_CAMERA_PERMISSION)) {
                        return;
                    }
                }
                // Photos go to the public DCIM/Camera folder, created if missing; if it can
                // neither be found nor made, a toast is shown and the activity finishes.
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
                if (file.exists() || file.mkdirs()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN);
                    // The file name is IMG_ plus a timestamp down to the second, with a .jpg
                    // suffix.
                    String photoName = "IMG_" + sdf.format(new Date()) + ".jpg";
                    // The path is recorded before capture because the camera result is read
                    // without a path; onActivityResult uses this value.
                    mFilePath = String.format("%s/%s", file.getPath(), photoName);
                    File photoFile = new File(file, photoName);
                    // The camera app gets a content URI from FileProvider instead of a file path;
                    // the authority is the package name plus .fileprovider, so a provider with
                    // that authority has to be declared.
                    mImageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", photoFile);
                    intents = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intents.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    startActivityForResult(intents, REQUEST_CAMERA_PICTURE);
                    mLogoDisp = true;
                } else {
                    Toast toast = Toast.makeText(this,R.string.toast_msg_err_camera,Toast.LENGTH_LONG);
                    toast.show();
                    finish();
                }
                break;
            default:
                break;
        }
    }
    //
    //   nend icon ads
    //
    private void initNendAdIcon() {
        NendAdIconView iconView1 = (NendAdIconView) findViewById(R.id.icon1);
        // Each icon hides its title and spacing; all six are then filled by one loader.
        iconView1.setIconSpaceEnabled(false);
        iconView1.setTitleVisible(false);

        NendAdIconView iconView2 = (NendAdIconView) findViewById(R.id.icon2);
        iconView2.setIconSpaceEnabled(false);
        iconView2.setTitleVisible(false);

        NendAdIconView iconView3 = (NendAdIconView) findViewById(R.id.icon3);
        iconView3.setIconSpaceEnabled(false);
        iconView3.setTitleVisible(false);

        NendAdIconView iconView4 = (NendAdIconView) findViewById(R.id.icon4);
        iconView4.setIconSpaceEnabled(false);
        iconView4.setTitleVisible(false);

        NendAdIconView iconView5 = (NendAdIconView) findViewById(R.id.icon5);
        iconView5.setIconSpaceEnabled(false);
        iconView5.setTitleVisible(false);

        NendAdIconView iconView6 = (NendAdIconView) findViewById(R.id.icon6);
        iconView6.setIconSpaceEnabled(false);
        iconView6.setTitleVisible(false);

        NendAdIconLoader nendAdIconLoader;
        nendAdIconLoader = new NendAdIconLoader(getApplicationContext(), AD_NEND_ICON_SPOTID, AD_NEND_ICON_APIKEY);
        nendAdIconLoader.addIconView(iconView1);
        nendAdIconLoader.addIconView(iconView2);
        nendAdIconLoader.addIconView(iconView3);
        nendAdIconLoader.addIconView(iconView4);
        nendAdIconLoader.addIconView(iconView5);
        nendAdIconLoader.addIconView(iconView6);
        nendAdIconLoader.loadAd();
    }
    /**
     * アラートダイアログを表示
     */
    private void showAlertDialog() {
        // Prevents a second dialog; the flag is cleared only by the No button, while Yes finishes
        // the activity.
        if (mAlertDialogDisp) {
            return;
        }
        mAlertDialogDisp = true;
        AlertDialog alert = new AlertDialog.Builder(FishSize.this)
                            .setMessage(R.string.msg_message_app_end)
                            .setPositiveButton(R.string.msg_btn_yes,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.msg_btn_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mAlertDialogDisp = false;
                                }
                            })
                            .create();
        // The flag is added before show so the dialog window does not take input focus.
        alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alert.show();
    }
    //   背景の設定
    private void setImageBackGround() {
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        int w = size.x;
        // A white bitmap the size of the screen is the canvas; the logo is drawn on it at the top.
        Bitmap picture = Bitmap.createBitmap(w, size.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);

        canvas.drawColor(Color.WHITE);
        Bitmap backGround = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        LinearLayout llMainBtn = (LinearLayout) findViewById(R.id.llMainBtn);
        // The space above the button row is the height the logo must fit in.
        int h = llMainBtn.getTop();
        int wt = backGround.getWidth();
        int ht = backGround.getHeight();
        // A logo with no width or height leaves the view unchanged.
        if (ht == 0 || wt == 0) {
            return;
        }
        // The larger ratio wins, so the logo fits both the screen width and the space above the
        // buttons. Example: a 1000x500 logo, width 1080 and row top 800 give scale max(0.926,
        // 0.625) = 0.926, so the logo becomes about 1080x540, centred at x 0. A row top of 0 makes
        // the scale infinite and the scaled size 0, so scaling throws and the caller's catch keeps
        // the redraw pending.
        float scale = Math.max((float)wt/w,(float)ht/h);
        backGround = Bitmap.createScaledBitmap(backGround, (int)(wt / scale), (int)(ht / scale), false);
        canvas.drawBitmap(backGround,(size.x - backGround.getWidth()) / 2 , 0, null);
        // Viewに設定する
        ImageView ivMainImg = (ImageView) findViewById(R.id.ivMainImg);
        ivMainImg.setImageBitmap(picture);
    }

    /* パーミッションチェック */
    private boolean checkPermission(int requestPer) {
        // Gallery and camera both check WRITE_EXTERNAL_STORAGE; false means a request with
        // requestPer is now pending and the caller must stop.
        if (ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            requestPermission(requestPer);
            return false;
        }
    }
    private void requestPermission(int requestPer) {
        // Both branches issue the same request; when no rationale is due, a toast is shown first.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},requestPer);
        } else {
            Toast.makeText(this,R.string.toast_msg_err_permission,Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},requestPer);
        }
    }
    // データベースの登録
    private void registerDatabase(String file) {
        ContentValues contentValues = new ContentValues();
        ContentResolver contentResolver = FishSize.this.getContentResolver();
        // A row with the file's path in _data and a JPEG mime type makes the new photo appear in
        // gallery apps.
        contentValues.put("mime_type", "image/jpeg");
        contentValues.put("_data", file);
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }
}
