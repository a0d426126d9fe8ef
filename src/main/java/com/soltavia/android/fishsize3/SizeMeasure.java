/*
 * Lets the user measure lengths on a photo. The picture is downsampled, turned to landscape and
 * cached as a private temp.png. The user then sets two vertical lines over a reference of known
 * length (mode_type 0) and places up to SCALE_MAX horizontal scale bars (modes 1 to 10). Each bar
 * reads as reference length times bar width over reference width. mode_type is the shared state:
 * btnClick changes it, btnVisible turns it into button visibility, drawLineToBitmap turns it into
 * the overlay, and every button press runs those three in that order. imageView1 holds the turned
 * photo and imageView2 the overlay, swipes shift both by the same offset, mode 100 previews
 * everything baked into one bitmap that ENTER saves as a JPEG and registers with MediaStore, and
 * mode 101 offers sharing of that file.
 */
package com.soltavia.android.fishsize3;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import net.nend.android.NendAdInterstitial;

/**
 * サイズ計測(測定画面)
 *
 */
public class SizeMeasure extends Activity implements NendAdInterstitial.OnClickListener, NendAdInterstitial.OnCompletionListener {

    /**
     * Action codes passed from the listeners in onCreate to btnClick. On the reference screen
     * (mode_type 0) the first four move scale_x11 and the 100-range group moves scale_x12; on the
     * measuring screens the same codes move scale_x21 and scale_x22 instead.
     */
    private static final int BTN_LEFT_1 = 1;        // 左の始点移動(-2px)
    private static final int BTN_LEFT_2 = 2;        // 左の始点移動(-30px)
    private static final int BTN_RIGHT_1 = 11;      // 左の始点移動(+2px)
    private static final int BTN_RIGHT_2 = 12;      // 左の始点移動(+30px)
    private static final int BTN_LEFT_11 = 101;     // 右の終点移動(-2px)
    private static final int BTN_LEFT_12 = 102;     // 右の終点移動(-30px)
    private static final int BTN_RIGHT_11 = 111;    // 右の終点移動(+2px)
    private static final int BTN_RIGHT_12 = 112;    // 右の終点移動(+30px)
    /**
     * UP and DOWN only act on measuring screens, where they move scale_y11, the top edge of the
     * bar being edited, by MOVE_SIZE_3.
     */
    private static final int BTN_UP_1 = 201;        // 上に移動(-20px)
    private static final int BTN_DOWN_1 = 202;      // 下に移動(+20px)
    /**
     * ENTER, BACK and NEXT mean different steps depending on mode_type; btnClick switches on the
     * mode first and only then on the code.
     */
    private static final int BTN_ENTER = 1001;      // OKボタン
    private static final int BTN_BACK = 1002;       // 戻るボタン(Nextモード中は前にもどる)
    private static final int BTN_NEXT = 1003;       // 次へボタン
    private static final int BTN_ROTATE = 1004;     // フリー計測画面ボタン(一般モード中)
    /**
     * The rotation codes change mDegrees by MOVE_SIZE_4 and are handled only on the reference
     * screen.
     */
    private static final int BTN_ROTATE_RIGHT = 401;     // 右に回転
    private static final int BTN_ROTATE_LEFT = 402;     // 左に回転
    /**
     * APP and LINE only do something on the saved screen (mode_type 101), where they share the
     * saved JPEG.
     */
    private static final int BTN_APP = 304;         // アプリ連携ボタン
    private static final int BTN_LINE = 301;        // LINE連携ボタン

    /**
     * Name of the cached photo in app-private storage; savePictureToLocal writes it and
     * loadPictureFromLocal decodes it again on every redraw.
     */
    private static final String SAVE_TEMP_PNG_NAME = "temp.png";  // プライベート領域のファイル名称

    /**
     * Default used when a line x is still 0: the left line goes to 100 and the right one to width
     * minus 100, so on a 1280-pixel-wide photo they start at 100 and 1180.
     */
    private static final int DEFAULT_LEFT = 100;    // 左端の初期座標(DEFAULT_LEFT=100)
    /**
     * Gap left above and below the vertical lines; also the smallest left x allowed for a length
     * label.
     */
    private static final int DEFAULT_MARGE = 10;    // 上下縁のpxマージン

    /**
     * Horizontal steps in bitmap pixels; a 30-pixel step left from x 20 gives -10, which the clamp
     * in btnClick turns into 1.
     */
    private static final int MOVE_SIZE_1 = 2;       // 1回のクリックによる横方向の移動量(小)
    private static final int MOVE_SIZE_2 = 30;      // 1回のクリックによる横方向の移動量
    private static final int MOVE_SIZE_3 = 20;      // 1回のクリックによる縦方向の移動量(位置設定)
    /**
     * Degrees added to or taken from mDegrees per rotate press.
     */
    private static final int MOVE_SIZE_4 = 1;       // 画像の回転量

    /**
     * A swipe counts only when the finger moves more than 70 touch pixels along one axis between
     * down and up.
     */
    private static final float TOUCH_MOVE_POINT = 70;      // スワイプ判定の距離

    /**
     * Alpha out of 255 for the white boxes behind bars, labels and the date, so the photo shows
     * through faintly.
     */
    private static final int ALPHA_BALLOON = 192;   // Balloon背景アルファ

    /**
     * Size of the per-bar arrays and the highest measuring mode; btnVisible hides Next once
     * mode_type reaches it.
     */
    private static final int SCALE_MAX = 10;        // スケールバーの最大数

    /**
     * Screen state. ENTER moves 0 to 1, NEXT adds 1 per bar, ENTER on a bar goes to 100, BACK on
     * bar 1 returns to 0, BACK on 100 returns to the last bar, and a successful save moves 100 to
     * 101.
     */
    private int mode_type = -1;                     // -1:初期値,0:基準設定画面,1～10:計測画面(連続),100:結果確認画面,101:保存完了画面
    /**
     * Size of the cached photo, read in onCreate. The overlay is made this size and moves are
     * clamped against it; both stay 0 if temp.png could not be decoded.
     */
    private int bitmap_width = 0;                   // 生成post処理後のbitmapの横pixサイズ
    private int bitmap_height = 0;                  // 生成post処理後のbitmapの縦pixサイズ
    /**
     * Reference line positions in bitmap pixels; 0 means unset and drawLineToBitmap replaces it
     * with a default. Their distance is the pixel length that mReference_Cm stands for.
     */
    private int scale_x11 = 0;                      // 左の定規線のx座標(2本バージョン) ※画面左基準
    private int scale_x12 = 0;                      // 右の定規線のx座標(2本バージョン) ※画面左基準
    /**
     * Live positions of the bar being edited; they are copied into mScale_x1, mScale_x2 and
     * mScale_y1 on ENTER, BACK and NEXT and loaded back from them when a bar is entered.
     */
    private int scale_x21 = 0;                      // 左のスケールバー線のx座標
    private int scale_x22 = 0;                      // 右のスケールバー線のx座標
    private int scale_y11 = 0;                      // スケールバー線の左上端y座標
    /**
     * Photo tilt. drawPhotoToBitmap turns the photo by +mDegrees while editing, and the preview
     * instead turns the bars by -mDegrees over an unturned photo, so bars and photo keep the same
     * relative angle.
     */
    private float mDegrees = 0;                     // 画像の回転度合
    /**
     * How many bars the preview draws; it is set to mode_type when ENTER leaves a bar and when
     * BACK steps down.
     */
    private int mScale_num = 1;                     // スケールバー数（連続）
    /**
     * Stored bars indexed by mode_type - 1; 0 means never set, so x falls back to the default
     * lines and y to mScale_Last_y.
     */
    private int[] mScale_x1 = new int[SCALE_MAX];  // 計測x開始座標ベース(連続) ※スクロールx補正なし
    private int[] mScale_x2 = new int[SCALE_MAX];  // 計測x終点座標ベース(連続) ※スクロールx補正なし
    private int[] mScale_y1 = new int[SCALE_MAX];  // 縦座標ベース(連続)        ※スクロールy補正なし
    /**
     * Bar top from the last successful save, read from pref_last_measure_top so a new bar starts
     * at the same height.
     */
    private int mScale_Last_y = 0;                  // 前回のy座標
    /**
     * Swipe offsets applied to both layers, kept in -1..1 for x and -1..0 for y; drawing
     * multiplies them by 70 and 45 dp.
     */
    private int mPosition_x = 0;                    // 呼吸移動補正(x)
    private int mPosition_y = 0;                    // 呼吸移動補正(y)
    /**
     * Set on ACTION_DOWN and cleared on UP or CANCEL, so an UP without a matching DOWN is ignored.
     */
    private boolean mFlg_Touch_Down = false;        // スワイプ判定フラグ
    private float mStart_Touch_x = 0;               // スワイプ始点x座標
    private float mStart_Touch_y = 0;               // スワイプ始点y座標
    /**
     * Known length of the reference in the chosen unit, which need not be centimetres; it scales
     * every bar length.
     */
    private float mReference_Cm = 0;                // 定規の長さ(ユーザ設定)
    private String mReference_Name = "";            // 定規の名称(ユーザ設定)
    private String mSize_Color = "#000000";         // バルーン文字色(ユーザ設定)
    private float mSize_TextSize = 50;              // バルーン文字サイズ(ユーザ設定)
    /**
     * Display option compared against string resources: the off value hides the tick bars, and the
     * on2 value sets mMeasureType to 1 for the thin bar style.
     */
    private String mMeasureDisp = "ON";             // 計測値表示有無(ユーザ設定)
    private int mMeasureType = 0;                   // 計測値表示方式(ユーザ設定)
    private String mUnit_Type = "cm";               // 単位(ユーザ設定)
    /**
     * Parsed with Integer.parseInt when drawing, so it must hold a digit string.
     */
    private String mDateDisp = "0";                 // 日付表示有無,設定（0なし1右上,2右下,3左下）
    private String mLastDate = "";                  // 設定画面で保存した最新の日付
    private String mMsg_Color = "#ff0000";          // 各種案内文字色(ユーザ設定)
    /**
     * Folder ending in a slash, taken from preferences or found by insertImageFolder on the first
     * save.
     */
    private String mSaveDir = "";                   // 保存ファイルが格納されたフォルダのパス名
    private String mSaveFile = "";                  // 最後に保存したファイルパス名
    private boolean mLogoDisp = true;               // 初回ロゴ表示有無（true=表示, false=非表示）宣伝画面の表示用
    private String mFilePath = "";                  // 測定画像のファイルパス
    /**
     * Flags from preferences that hold 0 or 1 and are compared with exactly those values.
     */
    private int mFlgCreateTempPng = 0;              // TempPngファイル生成フラグ 0＝未生成,１＝生成済
    private int mFlgFreeRotate = 0;                 // フリー計測回転フラグ 0＝未利用,１＝利用済
    private int mFlgFreeReverse = 0;                // フリー計測反転フラグ 0＝未利用,１＝利用済
    /**
     * Toggled by the reverse button on the preview. When false the saved image is turned 90
     * degrees and the date and notice boxes are drawn in turned coordinates so they read upright
     * afterwards.
     */
    private boolean mFlgFontRotate = true;          // フリー計測用　案内文字表示回転（true：画像最上部を向く,false：画像左側を向く）

    /**
     * Content URI of the saved image, sent as EXTRA_STREAM by the app share button.
     */
    private Uri mSaveUri;

    // nend用
    Random rnd;


    /***************************************************************
     * アクティビティ生成(呼び出し)
     *
     * @params Bundle savedInstanceState 保存済みの画面状態
     * @return なし
     ***************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: listeners are attached, preferences read, temp.png created if needed,
        // fields reset, and only then the two layers drawn, because the drawing methods read
        // bitmap_width, bitmap_height and the preference fields.
        super.onCreate(savedInstanceState);

        // 画面描画
        setContentView(R.layout.activity_size_measure);

        // ●イベント設置
        //   左２移動ボタン
        ImageButton btnLeft2ImageButton = (ImageButton) findViewById(R.id.btnLeft2);
        // Each listener forwards a fixed action code to btnClick, which does the move and the
        // redraw; the move and rotate buttons are also handed to LongClickRepeatAdapter.bless.
        btnLeft2ImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_LEFT_2);
            }
        });
        LongClickRepeatAdapter.bless(btnLeft2ImageButton);
        //   左１移動ボタン
        ImageButton btnLeft1ImageButton = (ImageButton) findViewById(R.id.btnLeft1);
        btnLeft1ImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_LEFT_1);
            }
        });
        LongClickRepeatAdapter.bless(btnLeft1ImageButton);
        //   右１移動ボタン
        ImageButton btnRight1ImageButton = (ImageButton) findViewById(R.id.btnRight1);
        btnRight1ImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_RIGHT_1);
            }
        });
        LongClickRepeatAdapter.bless(btnRight1ImageButton);
        //   右２移動ボタン
        ImageButton btnRight2ImageButton = (ImageButton) findViewById(R.id.btnRight2);
        btnRight2ImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_RIGHT_2);
            }
        });
        LongClickRepeatAdapter.bless(btnRight2ImageButton);
        //   左１２移動ボタン
        ImageButton btnLeft12ImageButton = (ImageButton) findViewById(R.id.btnLeft12);
        btnLeft12ImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_LEFT_12);
            }
        });
        LongClickRepeatAdapter.bless(btnLeft12ImageButton);
        //   左１１移動ボタン
        ImageButton btnLeft11ImageButton = (ImageButton) findViewById(R.id.btnLeft11);
        btnLeft11ImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_LEFT_11);
            }
        });
        LongClickRepeatAdapter.bless(btnLeft11ImageButton);
        //   右１１移動ボタン
        ImageButton btnRight11ImageButton = (ImageButton) findViewById(R.id.btnRight11);
        btnRight11ImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_RIGHT_11);
            }
        });
        LongClickRepeatAdapter.bless(btnRight11ImageButton);
        //   右１２移動ボタン
        ImageButton btnRight12ImageButton = (ImageButton) findViewById(R.id.btnRight12);
        btnRight12ImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_RIGHT_12);
            }
        });
        LongClickRepeatAdapter.bless(btnRight12ImageButton);
        //   上移動ボタン
        ImageButton btnUp1ImageButton = (ImageButton) findViewById(R.id.btnUp1);
        btnUp1ImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_UP_1);
            }
        });
        LongClickRepeatAdapter.bless(btnUp1ImageButton);
        //   下移動ボタン
        ImageButton btnDown1ImageButton = (ImageButton) findViewById(R.id.btnDown1);
        btnDown1ImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_DOWN_1);
            }
        });
        LongClickRepeatAdapter.bless(btnDown1ImageButton);

        // 左回転
        ImageButton btnRotateLeftImageButton = (ImageButton) findViewById(R.id.btnRotateLeft);
        btnRotateLeftImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_ROTATE_LEFT);
            }
        });
        LongClickRepeatAdapter.bless(btnRotateLeftImageButton);
        // 右回転
        ImageButton btnRotateRightImageButton = (ImageButton) findViewById(R.id.btnRotateRight);
        btnRotateRightImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_ROTATE_RIGHT);
            }
        });
        LongClickRepeatAdapter.bless(btnRotateRightImageButton);

        // 次へボタン(Nextモード時のみ有効)
        Button btnNextButton = (Button) findViewById(R.id.btnNext);
        // Next, OK and Back are not passed to LongClickRepeatAdapter.bless, unlike the move and
        // rotate buttons above.
        btnNextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_NEXT);
            }
        });
        // ＯＫボタン
        Button btnEnterButton = (Button) findViewById(R.id.btnEnter);
        btnEnterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_ENTER);
            }
        });
        // 戻るボタン
        Button btnBackButton = (Button) findViewById(R.id.btnBack);
        btnBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_BACK);
            }
        });
        // LINEボタン
        ImageButton btnLineImageButton = (ImageButton) findViewById(R.id.btnLine);
        btnLineImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_LINE);
            }
        });

        // アプリ連携ボタン
        Button btnAppButton = (Button) findViewById(R.id.btnApp);
        btnAppButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_APP);
            }
        });

        // フリー計測画面ボタン
        Button btnRotateButton = (Button) findViewById(R.id.btnRotate);
        btnRotateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_ROTATE);
            }
        });

        // ユーザ設定
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // 単位初期化
        mUnit_Type = pref.getString("pref_unit_type", getString(R.string.pref_reference_size_unit));
        // 定規の初期化
        try{
            // An empty or non-numeric preference makes parseFloat throw NumberFormatException, and
            // then the default for the unit is used; any unit other than cm, mm or ft falls to the
            // inch default.
            mReference_Cm = Float.parseFloat(pref.getString("pref_reference_cm", ""));
        } catch (NumberFormatException e) {
            if (mUnit_Type.equals("cm")) {
                mReference_Cm = Setting.DEFAULT_REFERENCE_CM;
            } else if (mUnit_Type.equals("mm")) {
                mReference_Cm = Setting.DEFAULT_REFERENCE_MM;
            } else if (mUnit_Type.equals("ft")) {
                mReference_Cm = Setting.DEFAULT_REFERENCE_FT;
            } else {
                mReference_Cm = Setting.DEFAULT_REFERENCE_IN;
            }
        }
        mReference_Name = pref.getString("pref_reference_name", getString(R.string.pref_reference_default));
        // Colour preferences are stored without the leading #, which is added here so
        // Color.parseColor can read them when drawing.
        mSize_Color = "#"+pref.getString("pref_size_color", getString(R.string.list_value_color_black));
        // Unlike the reference length, this parse is not guarded, so a non-numeric stored size
        // throws here.
        mSize_TextSize = Float.parseFloat(pref.getString("pref_size_textsize", getString(R.string.list_value_textsize_50)));
        mMeasureDisp = pref.getString("pref_measure_disp", getString(R.string.list_value_measure_disp_on));
        if (mMeasureDisp.equals(getString(R.string.list_value_measure_disp_on2))) {
            mMeasureType = 1;
        }
        // The last saved bar top; 0 when nothing was saved yet.
        mScale_Last_y = pref.getInt("pref_last_measure_top", 0);
        mDateDisp = pref.getString("pref_date_disp", "2");
        mLastDate = pref.getString("pref_last_date", "");
        mMsg_Color = "#"+pref.getString("pref_msg_color", getString(R.string.list_value_color_red));
        mSaveDir = pref.getString("pref_save_dir", "");
        mFilePath = pref.getString("pref_file_path", "");
        mFlgCreateTempPng = pref.getInt("pref_flg_create_temp_png", 0);
        mFlgFreeRotate = pref.getInt("pref_flg_free_rotate", 0);
        mFlgFreeReverse = pref.getInt("pref_flg_free_reverse", 0);

        // 画像のpngファイルのプライベート領域への生成
        if (mFlgCreateTempPng == 0) {
            // The photo at mFilePath is decoded, shrunk and cached only while the flag is 0; the
            // flag is then set to 1, so a run that reads 1 reuses the existing temp.png.
            setImageViewToBitmap();
            // フラグの初期化ONに変更
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("pref_flg_create_temp_png", 1);
            editor.apply();
        }

        // 各種変数の初期化
        mode_type = 0;
        // Reset after the preference reads; mode_type becomes 0, the reference screen.
        bitmap_width = 0;
        bitmap_height = 0;
        scale_x11 = 0;
        scale_x12 = 0;
        scale_x21 = 0;
        scale_x22 = 0;
        // The bar height starts from the last saved value rather than 0.
        scale_y11 = mScale_Last_y; // 前回設定を取り込み
        mDegrees = 0;

        // 画像取込（プライベート領域から）
        Bitmap bitmap = loadPictureFromLocal(SAVE_TEMP_PNG_NAME);
        // If temp.png could not be read, nothing is drawn and both sizes stay 0.
        if (bitmap != null) {
            // Bitmapの縦横幅を取得
            bitmap_width = bitmap.getWidth();
            bitmap_height = bitmap.getHeight();

            // 画像描画処理を行う
            Bitmap photoBitmap = drawPhotoToBitmap();
            // imageViewに設定
            ImageView imageView = (ImageView) findViewById(R.id.imageView1);
            // The photo goes to imageView1 and the lines overlay to imageView2, built separately
            // so a button press can rebuild just the overlay.
            imageView.setImageBitmap(photoBitmap);

            // キャンバス
            Bitmap bitmap2 = drawLineToBitmap();
            // imageViewに設定
            ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
            imageView2.setImageBitmap(bitmap2);
        }

    }

    /***************************************************************
     * タッチ処理(スワイプのみ判定)
     *
     ***************************************************************/
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only swipes on editing screens are handled, to shift the layers; every event is still
        // passed on to the superclass.
        boolean flg_event_down;       // スワイプ判定フラグ

        // 設定画面時のみ処理
        if (mode_type < 100) {

            // ジェスチャー処理
            flg_event_down = false;
            switch (event.getAction()) {
                // 画面を押したときの処理
                case MotionEvent.ACTION_DOWN:
                    mFlg_Touch_Down = true;
                    mStart_Touch_x = event.getX();
                    mStart_Touch_y = event.getY();
                    break;
                // 画面を離したときの処理
                case MotionEvent.ACTION_UP:
                    // Worked case: down at y 500 and up at y 400 gives 100 > 70 with a positive
                    // difference, so an upward swipe sets mPosition_y to -1 if it was 0. A second
                    // upward swipe changes nothing, so flg_event_down stays false for that axis.
                    if (mFlg_Touch_Down) {
                        mFlg_Touch_Down = false;
                        // 上下スクロール判定
                        if (Math.abs(mStart_Touch_y - event.getY()) > TOUCH_MOVE_POINT) {
                            if (mStart_Touch_y - event.getY() > 0) {
                                // 上に移動
                                if (mPosition_y == 0) {
                                    mPosition_y = -1;
                                    flg_event_down = true;
                                }
                            } else {
                                // 下に移動
                                if (mPosition_y == -1) {
                                    mPosition_y = 0;
                                    flg_event_down = true;
                                }
                            }
                        }
                        // 右左スクロール判定
                        if (Math.abs(mStart_Touch_x - event.getX()) > TOUCH_MOVE_POINT) {
                            // Left swipes decrease and right swipes increase mPosition_x, stopping
                            // at -1 or 1; from 0, two left swipes give -1 and then no change.
                            if (mStart_Touch_x - event.getX() > 0) {
                                // 左に移動
                                if (mPosition_x > -1) {
                                    mPosition_x--;
                                    flg_event_down = true;
                                }
                            } else {
                                // 右に移動
                                if (mPosition_x < 1) {
                                    mPosition_x++;
                                    flg_event_down = true;
                                }
                            }
                        }
                        // Both layers are rebuilt together so photo and lines stay at the same
                        // offset.
                        if (flg_event_down) {
                            // 画像描画処理を行う
                            Bitmap photoBitmap = drawPhotoToBitmap();
                            // imageViewに設定
                            ImageView imageView = (ImageView) findViewById(R.id.imageView1);
                            imageView.setImageBitmap(photoBitmap);

                            // キャンバス
                            Bitmap bitmap2 = drawLineToBitmap();
                            // imageViewに設定
                            ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
                            imageView2.setImageBitmap(bitmap2);
                        }
                    }
                    break;
                // タッチがキャンセルされたときの処理
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture drops the pending down, so its later UP is not read as a
                    // swipe.
                    mFlg_Touch_Down = false;
                    break;
            }
        }
        // デバイスのタッチ情報をインスタンスに返す
        return super.onTouchEvent(event);
    }

    /***************************************************************
     * ウィンドウフォーカス変更時
     * ※宣伝画面の表示用
     *
     ***************************************************************/
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // mLogoDisp is cleared only after viewAdFullShow returns, so this first call runs with the
        // start rate and later calls from the save path use the save rate.
        if (mLogoDisp) {
            // 全画面広告（ランダム）
            viewAdFullShow();
            // フラグ更新
            mLogoDisp = false;
        }
    }

    /***************************************************************
     * アプリレジューム時
     *
     ***************************************************************/
    @Override
    public void onResume() {
        super.onResume();

    }

    /***************************************************************
     * nend　広告アクション
     *
     ***************************************************************/
    @Override
    public void onClick(NendAdInterstitial.NendAdInterstitialClickType clickType) {
        // Interstitial click and completion callbacks are received, but every value falls to
        // default and nothing is done.
        switch (clickType) {
            default:
                break;
        }
    }

    /***************************************************************
     * nend　広告アクション
     *
     ***************************************************************/
    @Override
    public void onCompletion(NendAdInterstitial.NendAdInterstitialStatusCode completionCode) {
        switch (completionCode) {
            default:
                break;
        }
    }

    /***************************************************************
     * ボタンクリック時処理
     *
     * @params  int btn_id ボタンID
     * @return  なし
     ***************************************************************/
    private void btnClick(int btn_id) {
        // flg_draw marks that the photo layer must be rebuilt, which only the rotate buttons set;
        // the overlay is rebuilt after every press.
        boolean flg_draw = false;

        // 設定画面時処理
        if (mode_type == 0) {
            switch (btn_id) {
                case BTN_LEFT_1:
                    scale_x11 = scale_x11 - MOVE_SIZE_1;
                    // Clamped to 1, not 0, because drawLineToBitmap treats 0 as unset and would
                    // jump the line back to x 100.
                    if (scale_x11 <= 0) {
                        scale_x11 = 1;
                    }
                    break;
                case BTN_LEFT_2:
                    scale_x11 = scale_x11 - MOVE_SIZE_2;
                    if (scale_x11 <= 0) {
                        scale_x11 = 1;
                    }
                    break;
                case BTN_RIGHT_1:
                    scale_x11 = scale_x11 + MOVE_SIZE_1;
                    // A value past the width becomes width - 1, while exactly width is kept; with
                    // width 1280, x 1270 plus 30 gives 1300 and then 1279.
                    if (scale_x11 > bitmap_width) {
                        scale_x11 = bitmap_width - 1;
                    }
                    break;
                case BTN_RIGHT_2:
                    scale_x11 = scale_x11 + MOVE_SIZE_2;
                    if (scale_x11 > bitmap_width) {
                        scale_x11 = bitmap_width - 1;
                    }
                    break;
                case BTN_LEFT_11:
                    scale_x12 = scale_x12 - MOVE_SIZE_1;
                    if (scale_x12 <= 0) {
                        scale_x12 = 1;
                    }
                    break;
                case BTN_LEFT_12:
                    scale_x12 = scale_x12 - MOVE_SIZE_2;
                    if (scale_x12 <= 0) {
                        scale_x12 = 1;
                    }
                    break;
                case BTN_RIGHT_11:
                    scale_x12 = scale_x12 + MOVE_SIZE_1;
                    if (scale_x12 > bitmap_width) {
                        scale_x12 = bitmap_width - 1;
                    }
                    break;
                case BTN_RIGHT_12:
                    scale_x12 = scale_x12 + MOVE_SIZE_2;
                    if (scale_x12 > bitmap_width) {
                        scale_x12 = bitmap_width - 1;
                    }
                    break;
                case BTN_ROTATE_RIGHT: {
                    // Rotation changes the photo layer, so flg_draw asks for it to be rebuilt as
                    // well as the overlay.
                    mDegrees = mDegrees + MOVE_SIZE_4;
                    flg_draw = true;
                    break;
                }
                case BTN_ROTATE_LEFT:
                    mDegrees = mDegrees - MOVE_SIZE_4;
                    flg_draw = true;
                    break;
                case BTN_ENTER:
                    // A reference of no width would make every bar's length infinite.
                    if (scale_x11 == scale_x12) {
                        break;
                    }
                    // Leaving the reference screen starts bar 1 and restores what was stored for
                    // it, so coming back from bar 1 with Back keeps its earlier position.
                    mode_type = 1;
                    mScale_num = 1;
                    scale_x21 = mScale_x1[mode_type - 1];
                    scale_x22 = mScale_x2[mode_type - 1];
                    // 未設定の場合は前回位置とする。
                    if (mScale_y1[mode_type - 1] == 0) {
                        // A stored top of 0 means bar 1 was never placed, so the last saved height
                        // is used.
                        scale_y11 = mScale_Last_y;
                    } else {
                        scale_y11 = mScale_y1[mode_type - 1];
                    }
                    break;
                case BTN_BACK:
                    // 前画面に戻る
                    finish();
                    // Returns right away so no redraw runs after finish.
                    return;
                case BTN_ROTATE:
                    // With the flag at 1 only a toast is shown; otherwise SizeMeasure2 is started
                    // with FLAG_ACTIVITY_CLEAR_TOP and this activity is not finished.
                    if (mFlgFreeRotate == 1) {
                        // アップグレード済の場合の処理
                        Toast.makeText(this, getResources().getString(R.string.toast_msg_err_free_paid), Toast.LENGTH_SHORT).show();
                    } else {
                        // 回転フリーモードへ遷移
                        Intent intent = new Intent(this, SizeMeasure2.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    break;
            }
            // 計測画面時処理
        } else if (mode_type > 0 && mode_type < 100) {
            // Measuring screens: the same move codes now act on the live bar fields.
            switch (btn_id) {
                case BTN_LEFT_1:
                    scale_x21 = scale_x21 - MOVE_SIZE_1;
                    if (scale_x21 <= 0) {
                        scale_x21 = 1;
                    }
                    break;
                case BTN_LEFT_2:
                    scale_x21 = scale_x21 - MOVE_SIZE_2;
                    if (scale_x21 <= 0) {
                        scale_x21 = 1;
                    }
                    break;
                case BTN_RIGHT_1:
                    scale_x21 = scale_x21 + MOVE_SIZE_1;
                    if (scale_x21 > bitmap_width) {
                        scale_x21 = bitmap_width - 1;
                    }
                    break;
                case BTN_RIGHT_2:
                    scale_x21 = scale_x21 + MOVE_SIZE_2;
                    if (scale_x21 > bitmap_width) {
                        scale_x21 = bitmap_width - 1;
                    }
                    break;
                case BTN_LEFT_11:
                    scale_x22 = scale_x22 - MOVE_SIZE_1;
                    if (scale_x22 <= 0) {
                        scale_x22 = 1;
                    }
                    break;
                case BTN_LEFT_12:
                    scale_x22 = scale_x22 - MOVE_SIZE_2;
                    if (scale_x22 <= 0) {
                        scale_x22 = 1;
                    }
                    break;
                case BTN_RIGHT_11:
                    scale_x22 = scale_x22 + MOVE_SIZE_1;
                    if (scale_x22 > bitmap_width) {
                        scale_x22 = bitmap_width - 1;
                    }
                    break;
                case BTN_RIGHT_12:
                    scale_x22 = scale_x22 + MOVE_SIZE_2;
                    if (scale_x22 > bitmap_width) {
                        scale_x22 = bitmap_width - 1;
                    }
                    break;
                case BTN_UP_1:
                    scale_y11 = scale_y11 - MOVE_SIZE_3;
                    if (scale_y11 <= 0) {
                        scale_y11 = 1;
                    }
                    break;
                case BTN_DOWN_1:
                    scale_y11 = scale_y11 + MOVE_SIZE_3;
                    // Bars are 60 pixels tall, so the top stops 60 pixels above the bottom; with
                    // height 720 the lowest top is 660.
                    if (scale_y11 > (bitmap_height - 60)) {
                        scale_y11 = bitmap_height - 60;
                    }
                    break;
                case BTN_ENTER:
                    // 計測位置保存
                    mScale_x1[mode_type - 1] = scale_x21;
                    mScale_x2[mode_type - 1] = scale_x22;
                    mScale_y1[mode_type - 1] = scale_y11;
                    mScale_num = mode_type;
                    // 結果確認画面へ遷移
                    mode_type = 100;
                    break;
                case BTN_BACK:
                    // 位置保存
                    mScale_x1[mode_type - 1] = scale_x21;
                    mScale_x2[mode_type - 1] = scale_x22;
                    mScale_y1[mode_type - 1] = scale_y11;
                    // 前画面に戻る
                    mode_type--;
                    mScale_num = mode_type;
                    // At mode_type 0 the reference screen comes back with its lines unchanged, and
                    // the live bar fields keep their values.
                    if (mode_type > 0) {
                        scale_x21 = mScale_x1[mode_type - 1];
                        scale_x22 = mScale_x2[mode_type - 1];
                        scale_y11 = mScale_y1[mode_type - 1];
                    }
                    break;
                case BTN_NEXT:
                    // 次へ（複数大きさ計測時）
                    // 現在保存
                    if (mode_type > mScale_num) {
                        mScale_num++;
                    }
                    mScale_x1[mode_type - 1] = scale_x21;
                    mScale_x2[mode_type - 1] = scale_x22;
                    mScale_y1[mode_type - 1] = scale_y11;
                    // Next stays visible only while mode_type < SCALE_MAX (see btnVisible), which keeps
                    // the index within the SCALE_MAX arrays.
                    mode_type++;
                    // A bar never stored has x 0, which drawLineToBitmap replaces with the default
                    // lines.
                    scale_x21 = mScale_x1[mode_type - 1];
                    scale_x22 = mScale_x2[mode_type - 1];
                    // 未設定の場合は前回位置とする。
                    if (mScale_y1[mode_type - 1] == 0) {
                        scale_y11 = mScale_Last_y;
                    } else {
                        scale_y11 = mScale_y1[mode_type - 1];
                    }
                    break;
            }

        } else if (mode_type == 100) {
            // 結果確認画面
            switch (btn_id) {
                // In mode 100 drawLineToBitmap returns photo, bars, date and notice in one bitmap,
                // and that bitmap is what gets written.
                case BTN_ENTER:
                    // 画像保存処理
                    // キャンバス
                    Bitmap bitmap2 = drawLineToBitmap();
                    // フリー計測画像の場合は自動回転し保存する。
                    if (!mFlgFontRotate) {
                        // For the turned layout the bitmap is rotated 90 degrees, so its width and
                        // height swap.
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90);
                        bitmap2 = Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.getWidth(), bitmap2.getHeight(), matrix, true);
                    }
                    // 画像を保存
                    String path = null;
                    // The folder is found once through insertImageFolder and then kept in the
                    // field; if that gives an empty string, the bitmap goes to
                    // MediaStore.insertImage instead.
                    if (mSaveDir.equals("")) {
                        mSaveDir = insertImageFolder();
                    }
                    if (!mSaveDir.equals("")) {

                        SharedPreferences pref = PreferenceManager
                                .getDefaultSharedPreferences(this);

                        // 更新日付を取得
                        Long lastMod = pref.getLong("pref_last_mod", new Date().getTime());
                        // ファイル名を作成
                        File file;
                        // The name comes from the current time to the second, so two saves in the
                        // same second need the loop below.
                        String fileName = generateFileName(lastMod);
                        boolean exist = true;
                        int cnt = 0;
                        // While the name exists, the counter is inserted before the dot of the
                        // name from the previous pass: fishsize_T.jpg becomes fishsize_T1.jpg,
                        // then fishsize_T12.jpg. The split needs exactly one dot, which the name
                        // format gives.
                        do {
                            if (cnt > 0) {
                                String fileKey;
                                String[] keys;
                                fileKey = Pattern.quote(".");
                                keys = fileName.split(fileKey);
                                fileName = keys[0] + cnt + "." + keys[1];
                            }
                            file = new File(mSaveDir, fileName);
                            exist = file.exists();
                            cnt++;
                        } while (exist);

                        FileOutputStream out = null;
                        try {
                            // ファイル生成
                            file = new File(mSaveDir, fileName);
                            out = new FileOutputStream(file);
                            // 画像を書き込む
                            bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                            // ギャラリーへ登録
                            path = addImageToGallery(file.getAbsolutePath(), lastMod);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // The stream is closed in finally whether or not the write succeeded.
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // MediaStore.insertImageメゾットで仮保存
                        path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap2, "", null);
                    }


                    // filepathをurlに変換
                    if (path != null) {
                        Toast.makeText(this, getResources().getString(R.string.toast_msg_save), Toast.LENGTH_SHORT).show();
                        // ＬＩＮＥ連携用ファイルパスの設定
                        ContentResolver cr = getContentResolver();
                        String[] filePathColumn = {MediaStore.MediaColumns.DATA};

                        // Uri.parse turns the returned string back into the URI kept for sharing;
                        // the query then reads column 0, the DATA path.
                        mSaveUri = Uri.parse(path);
                        Log.v("ITJ", "mSaveUri:" + mSaveUri.toString());

                        Cursor cur = cr.query(mSaveUri, filePathColumn, null, null, null);
                        cur.moveToFirst();
                        mSaveFile = new File(cur.getString(0)).getPath();
                        cur.close();
                        Log.v("ITJ", "mSaveFile:" + mSaveFile);

                        // スケールバー位置を保存
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = prefs.edit();
                        // The top of the last edited bar is stored so the next session starts
                        // there.
                        editor.putInt("pref_last_measure_top", scale_y11);
                        // A save in the turned layout sets pref_flg_free_reverse to 1 once; with
                        // that flag at 1 the reverse button only shows a toast.
                        if (!mFlgFontRotate&&mFlgFreeReverse==0) {
                            editor.putInt("pref_flg_free_reverse", 1);
                        }
                        editor.apply();

                        // 保存完了画面へ遷移
                        mode_type = mode_type + 1;
                        // 宣伝画面表示（ランダム）
                        viewAdFullShow();

                    } else {
                        // 保存失敗
                        Toast.makeText(this, getResources().getString(R.string.toast_msg_err_save), Toast.LENGTH_SHORT).show();
                    }


                    break;
                case BTN_BACK:
                    // 測定画面に戻る
                    mode_type = mScale_num;
                    scale_x21 = mScale_x1[mode_type - 1];
                    scale_x22 = mScale_x2[mode_type - 1];
                    scale_y11 = mScale_y1[mode_type - 1];
                    break;
                case BTN_ROTATE:
                    // 文字の回転方向を変更する。
                    if (mFlgFreeReverse == 1) {
                        Toast.makeText(this, getResources().getString(R.string.toast_msg_err_free_paid), Toast.LENGTH_SHORT).show();
                    } else {
                        mFlgFontRotate = !mFlgFontRotate;
                    }
                    break;

            }
        } else {
            // 画像保存後の処理
            switch (btn_id) {
                case BTN_BACK:
                    // 前画面に戻る
                    finish();
                    // finish does not return here, so btnVisible and the overlay redraw below
                    // still run.
                    break;
                case BTN_LINE:
                    // ＬＩＮＥ起動（保存画像をＬＩＮＥ連携）
                    try {
                        startActivity(Intent.parseUri("line://msg/image/" + mSaveFile, Intent.URI_INTENT_SCHEME));
                    } catch (Exception e) {
                        // LINEの起動に失敗する可能性を考慮して
                        Toast.makeText(this, getResources().getString(R.string.toast_msg_err_line), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case BTN_APP:
                    // アプリ連携（保存画像をアプリ連携）
                    try {
                        // Shares mSaveUri as image/jpeg with FLAG_ACTIVITY_NEW_TASK; a failure to
                        // start ends in a toast.
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("image/jpeg");
                        sendIntent.putExtra(Intent.EXTRA_STREAM, mSaveUri);
                        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(sendIntent);
                    } catch (Exception e) {
                        // アプリ連携起動に失敗
                        Toast.makeText(this, getResources().getString(R.string.toast_msg_err_outapp), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }

        // ボタン表示
        btnVisible();
        // The photo layer is rebuilt only after rotation; the overlay is always rebuilt because
        // every other press changes only lines, bars or mode.
        if (flg_draw) {
            // 画像描画処理を行う
            Bitmap photoBitmap = drawPhotoToBitmap();
            // imageViewに設定
            ImageView imageView = (ImageView) findViewById(R.id.imageView1);
            imageView.setImageBitmap(photoBitmap);
        }
        // キャンバス
        Bitmap bitmap2 = drawLineToBitmap();
        // imageViewに設定
        ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
        imageView2.setImageBitmap(bitmap2);
    }

    /***************************************************************
     * 表示ボタンの設定
     *
     ***************************************************************/
    private void btnVisible() {

        // 通常処理
        switch (mode_type) {
            // Mode 0: horizontal moves and rotation, no up, down or Next, Back labelled cancel and
            // the free-measure button shown.
            case 0: {
                // 通常（1画面計測モード）
                ((ImageButton) findViewById(R.id.btnLeft1)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft2)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft11)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft12)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnRight1)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnRight2)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnRight11)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnRight12)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnUp1)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnDown1)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRotateRight)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnRotateLeft)).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.btnEnter)).setText(R.string.btn_enter);
                ((Button) findViewById(R.id.btnNext)).setVisibility(View.GONE);
                Button btnBack = (Button) findViewById(R.id.btnBack);
                btnBack.setVisibility(View.VISIBLE);
                btnBack.setText(R.string.btn_cancel);
                ((ImageButton) findViewById(R.id.btnLine)).setVisibility(View.INVISIBLE);
                Button btnApp = (Button) findViewById(R.id.btnApp);
                btnApp.setVisibility(View.INVISIBLE);
                ((Button) findViewById(R.id.btnRotate)).setVisibility(View.VISIBLE);
                break;
            }
            // Preview: all moves hidden, OK relabelled save, and the free-measure button
            // relabelled as the reverse button.
            case 100: {
                // 画像保存前最終確認画面
                ((ImageButton) findViewById(R.id.btnLeft1)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft2)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft11)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft12)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRight1)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRight2)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRight11)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRight12)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnUp1)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnDown1)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRotateRight)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRotateLeft)).setVisibility(View.INVISIBLE);
                ((Button) findViewById(R.id.btnEnter)).setText(R.string.btn_save);
                ((Button) findViewById(R.id.btnNext)).setVisibility(View.GONE);
                ((Button) findViewById(R.id.btnBack)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnLine)).setVisibility(View.INVISIBLE);
                Button btnApp = (Button) findViewById(R.id.btnApp);
                btnApp.setVisibility(View.INVISIBLE);
                Button btnRotate = (Button) findViewById(R.id.btnRotate);
                btnRotate.setText(R.string.btn_reverse);
                btnRotate.setVisibility(View.VISIBLE);
                break;
            }
            // Saved screen: only Back, labelled close, and the two share buttons stay.
            case 101: {
                // 画像保存完了後画面
                ((ImageButton) findViewById(R.id.btnLeft1)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft2)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft11)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft12)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRight1)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRight2)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRight11)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRight12)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnUp1)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnDown1)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRotateRight)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRotateLeft)).setVisibility(View.INVISIBLE);
                ((Button) findViewById(R.id.btnEnter)).setVisibility(View.GONE);
                ((Button) findViewById(R.id.btnNext)).setVisibility(View.GONE);
                Button btnBack = (Button) findViewById(R.id.btnBack);
                btnBack.setVisibility(View.VISIBLE);
                btnBack.setText(R.string.btn_close);
                ((ImageButton) findViewById(R.id.btnLine)).setVisibility(View.VISIBLE);
                Button btnApp = (Button) findViewById(R.id.btnApp);
                btnApp.setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.btnRotate)).setVisibility(View.GONE);
                break;
            }
            // Measuring modes 1 to 10 get every move including up and down, but no rotation.
            default: {
                // 複数個測定モード
                ((ImageButton) findViewById(R.id.btnLeft1)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft2)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft11)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft12)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnRight1)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnRight2)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnRight11)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnRight12)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnUp1)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnDown1)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnRotateRight)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRotateLeft)).setVisibility(View.INVISIBLE);
                Button btnBack = (Button) findViewById(R.id.btnBack);
                btnBack.setVisibility(View.VISIBLE);
                btnBack.setText(R.string.btn_back);
                ((Button) findViewById(R.id.btnEnter)).setText(R.string.btn_enter2);
                Button btnNext = (Button) findViewById(R.id.btnNext);
                // At bar 10 Next is gone, so ENTER is the only way forward.
                if (mode_type < SCALE_MAX) {
                    btnNext.setVisibility(View.VISIBLE);
                } else {
                    btnNext.setVisibility(View.GONE);
                }
                ((ImageButton) findViewById(R.id.btnLine)).setVisibility(View.INVISIBLE);
                Button btnApp = (Button) findViewById(R.id.btnApp);
                btnApp.setVisibility(View.INVISIBLE);
                ((Button) findViewById(R.id.btnRotate)).setVisibility(View.GONE);
                break;
            }
        }

    }

    /***************************************************************
     * 計測画像にラインを追加データを合成
     *
     ***************************************************************/
    private Bitmap drawLineToBitmap() {

        // The overlay has the photo's size so the two ImageViews line up pixel for pixel; guide
        // text is centred on half the width.
        int scale_W = bitmap_width;
        int scale_H = bitmap_height;
        int msgLine_x = scale_W / 2;       // 案内文字列の表示位置X
        // Paint型の変数
        Paint paint;

        // Bitmapデータの作成
        Bitmap work_bitmap = Bitmap.createBitmap(scale_W, scale_H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(work_bitmap);
        // In the preview the unturned photo is drawn first and the canvas turned by -mDegrees
        // about the centre, so with mDegrees 3 the bars come out 3 degrees the other way, matching
        // how they sat over the turned photo while editing.
        if (mode_type >= 100) {
            // 確認画面時は写真を描画して回転
            Bitmap bitmap = loadPictureFromLocal(SAVE_TEMP_PNG_NAME);
            canvas.drawBitmap(bitmap, 0, 0, null);

            // （回転度合）
            canvas.save();
            canvas.rotate(-mDegrees, scale_W / 2, scale_H / 2);
        }

        // Paintオブジェクトを作成
        paint = new Paint();

        int paint_x_left;
        int paint_x_right;

        // Vertical lines only while editing: reference lines on screen 0, live bar ends on
        // measuring screens, blue left and green right, from 10 pixels below the top to 10 above
        // the bottom.
        if (mode_type < 100) {
            // 実スケール線を描画
            paint.setStrokeWidth(3);
            float scaleY1 = DEFAULT_MARGE;
            float scaleY2 = scale_H - DEFAULT_MARGE;

            if (mode_type == 0) {
                // 基準の定規描画
                if (scale_x11 == 0) {
                    // Defaults are written back into the fields, so moves after the first draw
                    // start from them.
                    scale_x11 = DEFAULT_LEFT;
                }
                if (scale_x12 == 0) {
                    scale_x12 = scale_W - DEFAULT_LEFT;
                }
                paint_x_left = scale_x11;
                paint_x_right = scale_x12;
            } else {
                if (scale_x21 == 0) {
                    scale_x21 = DEFAULT_LEFT;
                }
                if (scale_x22 == 0) {
                    scale_x22 = scale_W - DEFAULT_LEFT;
                }
                paint_x_left = scale_x21;
                paint_x_right = scale_x22;
            }

            paint.setColor(Color.BLUE);
            canvas.drawLine(paint_x_left, scaleY1, paint_x_left, scaleY2, paint);
            paint.setColor(Color.GREEN);
            canvas.drawLine(paint_x_right, scaleY1, paint_x_right, scaleY2, paint);
        }

        // 案内文字列
        paint.setColor(Color.parseColor(mMsg_Color));
        // The guide line uses a fixed size of 50 and sits at baseline 50, centred by its measured
        // width.
        paint.setTextSize(50);
        if (mode_type == 0) {
            // 設定画面用
            float msgLineWidth;
            // Without a user-given name the middle part of the guide comes from a resource string.
            if (mReference_Name.equals("")) {
                // 基準定規（名称指定無し）
                String referenceMsg = getString(R.string.canvas_msg_set_reference1)
                        + getString(R.string.canvas_msg_set_reference2)
                        + getString(R.string.canvas_msg_set_reference3);
                msgLineWidth = paint.measureText(referenceMsg);
                canvas.drawText(referenceMsg, msgLine_x - msgLineWidth / 2, 50, paint);
            } else {
                // 基準定規
                String referenceMsg = getString(R.string.canvas_msg_set_reference1)
                        + mReference_Name
                        + getString(R.string.canvas_msg_set_reference3);
                msgLineWidth = paint.measureText(referenceMsg);
                canvas.drawText(referenceMsg, msgLine_x - msgLineWidth / 2, 50, paint);
            }
        } else if (mode_type > 0 && mode_type < 100) {
            // 測定対象選択用
            float msgLineWidth = paint.measureText(getString(R.string.canvas_msg_set_target));
            canvas.drawText(getString(R.string.canvas_msg_set_target), msgLine_x - msgLineWidth / 2, 50, paint);
        }

        // 結果の表示
        if (mode_type > 0) {
            // While editing, rows 1 to mode_type are drawn and the last row is the live bar; the
            // preview draws the mScale_num stored bars.
            int drawRows;
            if (mode_type < 100) {
                // 選択・設定モード時処理
                drawRows = mode_type;
            } else {
                // 確認モード時処理
                drawRows = mScale_num;
            }
            for (int row = 0; row < drawRows; row++) {
                int scale_x1 = mScale_x1[row];
                int scale_x2 = mScale_x2[row];
                int scale_y = mScale_y1[row];
                // The live bar replaces the stored values of the last row, and a top of 0 becomes
                // 60 in the field itself.
                if (mode_type < 100 && row == drawRows - 1) {
                    scale_x1 = scale_x21;
                    scale_x2 = scale_x22;
                    // 未設定時は標準値（60）をセット
                    if (scale_y11 == 0) {
                        scale_y11 = 60;
                    }
                    scale_y = scale_y11;
                }


                // 単位個数取得（factor 全セットの単位個数）
                float factor = mReference_Cm * (scale_x2 - scale_x1) / (scale_x12 - scale_x11);
                // Ticks are drawn for i = 1 .. tickCount-1, so a bar of 4.45 units gets 4 inner
                // ticks and no tick on its right edge.
                int tickCount = (int) Math.ceil(factor);
                // スケール間隔算出
                float spac = (scale_x2 - scale_x1) / factor;

                // factor is the bar length in units: reference 30 with lines at 100 and 700 and a
                // bar from 100 to 590 give 30 * 490 / 600 = 24.5, so 25 ticks are counted and spac
                // is 490 / 24.5 = 20 pixels, which always equals the reference pixel width divided
                // by mReference_Cm.
                if (!mMeasureDisp.equals(getString(R.string.list_value_measure_disp_off))) {
                    // 計測定規線描画
                    paint.setColor(Color.RED);
                    paint.setStrokeWidth(3);
                    paint.setStyle(Paint.Style.STROKE);
                    // Style 0 draws a 60-pixel box, red outline under a translucent white fill,
                    // with every fifth tick black and 20 pixels long and the rest red and 10
                    // pixels. Style 1 draws only a 10-pixel outline with ticks of equal length.
                    switch (mMeasureType) {
                        case 0: {
                            // 従来タイプ
                            paint.setStyle(Paint.Style.STROKE);
                            canvas.drawRect(scale_x1, scale_y, scale_x2, scale_y + 60, paint);
                            paint.setStyle(Paint.Style.FILL);
                            paint.setColor(Color.WHITE);
                            paint.setAlpha(ALPHA_BALLOON);
                            canvas.drawRect(scale_x1, scale_y, scale_x2, scale_y + 60, paint);
                            for (int i = 1; i < tickCount; i++) {
                                // With spac 20 and a bar from 100, ticks land at 120, 140 and so
                                // on, and tick 5 at 200 is black.
                                float x1 = i * spac + scale_x1;
                                if (i % 5 == 0) {
                                    paint.setColor(Color.BLACK);
                                    canvas.drawLine(x1, scale_y, x1, scale_y + 20, paint);
                                } else {
                                    paint.setColor(Color.RED);
                                    canvas.drawLine(x1, scale_y, x1, scale_y + 10, paint);
                                }
                            }
                            break;
                        }
                        case 1: {
                            // 改良タイプ
                            canvas.drawRect(scale_x1, scale_y, scale_x2, scale_y + 10, paint);
                            for (int i = 1; i < tickCount; i++) {
                                float x1 = i * spac + scale_x1;
                                if (i % 5 == 0) {
                                    paint.setColor(Color.BLACK);
                                } else {
                                    paint.setColor(Color.RED);
                                }
                                canvas.drawLine(x1, scale_y, x1, scale_y + 10, paint);
                            }
                            break;
                        }
                    }
                }

                // フォーカス中の計測結果表示

                // 結果出力用（小数点第1位で切り上げ）
                float remn = (float) Math.ceil(factor * 10);
                // Rounds up to one decimal: factor 24.51 gives ceil(245.1) = 246 and 24.6, while
                // 24.5 stays 24.5.
                float rounded = remn / 10;
                String strmsgLine2 = String.format("%.1f", rounded) + mUnit_Type;

                // The label baseline is 55 pixels below the bar top, inside the 60-pixel box of
                // style 0.
                int win_y = scale_y + 55;
                float msgLine2_x = DEFAULT_MARGE;
                paint.setTextSize(mSize_TextSize);
                paint.setColor(Color.parseColor(mSize_Color));
                paint.setStyle(Paint.Style.FILL);
                float text_size_msgLine = paint.measureText(strmsgLine2);
                // スケールバー中央に配置（左端は10pxまで）
                float center_x = scale_x1 + (scale_x2 - scale_x1) / 2 - text_size_msgLine / 2;
                // Centred on the bar unless that would start left of 10 pixels: a bar from 1 to
                // 101 with a 120-pixel label gives 51 - 60 = -9, so x stays 10.
                if (!(center_x < DEFAULT_MARGE)) {
                    msgLine2_x = center_x;
                }

                // Style 1 and the off setting put a rounded translucent box behind the label; with
                // off the bar itself is skipped but the label is still drawn.
                if (mMeasureType > 0 || mMeasureDisp.equals(getString(R.string.list_value_measure_disp_off))) {
                    // 改良タイプまたは計測文字不要の場合は文字の背景を描画
                    Paint.FontMetrics fm = paint.getFontMetrics();
                    // ascent is negative, so -ascent - descent is the ascent less the part below
                    // the baseline; the box spans from that height plus 5 above the baseline to 5
                    // below it.
                    float height = -fm.ascent - fm.descent;
                    // ballon背景（半透明の白）
                    Paint paintRect = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paintRect.setTextSize(mSize_TextSize);
                    paintRect.setColor(Color.WHITE);
                    paintRect.setAlpha(ALPHA_BALLOON);
                    RectF rect = new RectF(msgLine2_x - 5, win_y - height - 5, msgLine2_x + text_size_msgLine + 5, win_y + 5);
                    canvas.drawRoundRect(rect, 5, 5, paintRect);
                }
                canvas.drawText(strmsgLine2, msgLine2_x, win_y, paint);

            }
        }


        if (mode_type >= 100) {
            // Restoring ends the -mDegrees turn so the date and notice are not tilted.
            canvas.restore();
        }

        // 日時の出力
        if (!mDateDisp.equals("0") && mode_type >= 100) {

            // Date box only on the preview and saved screens and only when mDateDisp is not 0; its
            // text size is fixed at 30.
            paint.setTextSize(30);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.FILL);
            float lastDateSize = paint.measureText(mLastDate);

            // 文字列のサイズ取得
            Paint.FontMetrics fm = paint.getFontMetrics();
            float fontAscent = -fm.ascent;
            // fontHeight is the ascent alone, like fontAscent, so the box height is the ascent
            // plus margins.
            float fontHeight = -fm.ascent;

            // ballon背景（半透明の白）
            Paint paintRect = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintRect.setTextSize(30);
            paintRect.setColor(Color.WHITE);
            paintRect.setAlpha(ALPHA_BALLOON);

            // 初期値
            float right = lastDateSize + 15;
            float bottom = fontHeight + 13;
            float left;
            float top;
            // Positions 1 to 3 are top-right, bottom-right and bottom-left; any other number falls
            // to the top-left default, which has no turned variant.
            switch (Integer.parseInt(mDateDisp)) {
                // Turned coordinates lie in the frame that the -90 degree turn about the centre
                // maps onto the canvas: with W 1280 and H 720 it spans x 280 to 1000 and y -280 to
                // 1000, so the top-right box ends at x 995 and starts at y -275.
                case 1: {
                    // 右上
                    if (mFlgFontRotate) {
                        right = scale_W - 5;
                        left = scale_W - lastDateSize - 15;
                        top = 5;
                    } else {
                        // 自動回転時の回転座標計算
                        right = (scale_W - scale_H) / 2 + scale_H - 5;
                        left = (scale_W - scale_H) / 2 + scale_H - lastDateSize - 15;
                        top = (scale_H - scale_W) / 2 + 5;
                        bottom = (scale_H - scale_W) / 2 + fontHeight + 13;
                    }
                    break;
                }
                case 2: {
                    // 右下
                    if (mFlgFontRotate) {
                        right = scale_W - 5;
                        left = scale_W - lastDateSize - 15;
                        top = scale_H - fontHeight - 13;
                        bottom = scale_H - 5;
                    } else {
                        // 自動回転時の回転座標計算
                        right = (scale_W - scale_H) / 2 + scale_H - 5;
                        left = (scale_W - scale_H) / 2 + scale_H - lastDateSize - 15;
                        top = (scale_H - scale_W) / 2 + scale_W - fontHeight - 13;
                        bottom = (scale_H - scale_W) / 2 + scale_W - 5;
                    }
                    break;
                }
                case 3: {
                    // 左下
                    if (mFlgFontRotate) {
                        right = lastDateSize + 15;
                        left = 5;
                        top = scale_H - fontHeight - 13;
                        bottom = scale_H - 5;
                    } else {
                        // 自動回転時の回転座標計算
                        right = (scale_W - scale_H) / 2 + lastDateSize + 15;
                        left = (scale_W - scale_H) / 2 + 5;
                        top = (scale_H - scale_W) / 2 + scale_W - fontHeight - 13;
                        bottom = (scale_H - scale_W) / 2 + scale_W - 5;
                    }
                    break;
                }
                default: {
                    // 左上
                    right = lastDateSize + 15;
                    left = 5;
                    top = 5;
                    bottom = 5 + fontHeight + 13;
                }

            }

            // The canvas is turned only after all corners are computed, and stays turned for the
            // notice below.
            if (!mFlgFontRotate) {
                // 下部回転の場合は再度画像回転によりテキストを正位置に戻す
                canvas.rotate(-90, scale_W / 2, scale_H / 2);
            }

            // 背景
            RectF rect = new RectF(left, top, right, bottom);
            canvas.drawRoundRect(rect, 5, 5, paintRect);
            // 日付出力
            canvas.drawText(mLastDate, left + 5, top + fontAscent, paint);

        }

        // The preview and saved screens also get a fixed notice string in an opaque white box at
        // the top-left of the final image.
        if (mode_type >= 100) {
            // 確認画面時の案内文追加
            String msgFree = getString(R.string.canvas_msg_free_sign);
            paint.setTextSize(30);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.FILL);
            float msgFree_size = paint.measureText(msgFree);

            // 文字列のサイズ取得
            Paint.FontMetrics fm = paint.getFontMetrics();
            float fontAscent = -fm.ascent;
            float fontHeight = -fm.ascent;

            // 背景（白）
            Paint paintRect = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintRect.setTextSize(30);
            paintRect.setColor(Color.WHITE);
            paintRect.setAlpha(255);

            float right = msgFree_size + 15;
            float bottom = fontHeight + 13;
            float left = 5;
            float top = 5;
            // In the turned layout the box goes to the top-left of the same turned frame as the
            // date box, using the same half-difference offsets.
            if (!mFlgFontRotate) {
                // フリー画像回転時は計測案内文を上部回転に連動
                right = 15 + msgFree_size + (scale_W - scale_H) / 2;
                left = (scale_W - scale_H) / 2 + 5;
                top = (scale_H - scale_W) / 2 + 5;
                bottom = (scale_H - scale_W) / 2 + fontHeight + 13;
                // Without the date box the canvas has not been turned yet.
                if (mDateDisp.equals("0")) {
                    canvas.rotate(-90, scale_W / 2, scale_H / 2);
                }
            }

            // 背景
            RectF rect = new RectF(left, top, right, bottom);
            canvas.drawRoundRect(rect, 5, 5, paintRect);
            // 案内文出力
            canvas.drawText(msgFree, left + 5, top + fontAscent, paint);
        }


        // 呼吸移動の調整（ライン平行移動）
        if (mode_type < 100 && (mPosition_x != 0 || mPosition_y != 0)) {
            // While editing, a swipe offset redraws the finished overlay shifted into a fresh
            // bitmap: densityDpi 480 gives a factor of 3, so mPosition_x -1 moves it by -210
            // pixels and mPosition_y -1 by -135. Pixels pushed past an edge are dropped.
            Bitmap work_bitmap2 = Bitmap.createBitmap(scale_W, scale_H, Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(work_bitmap2);
            Matrix matrix = new Matrix();
            // 平行移動
            matrix.setTranslate(mPosition_x * 70 * (getResources().getDisplayMetrics().densityDpi / 160f), mPosition_y * 45 * (getResources().getDisplayMetrics().densityDpi / 160f));

            // 移動合成画像
            canvas2.drawBitmap(work_bitmap, matrix, null);

            return work_bitmap2;
        }

        return work_bitmap;
    }



    /***************************************************************
     * 写真画像取得
     *
     ***************************************************************/
    private Bitmap drawPhotoToBitmap() {

        // Photo layer: temp.png turned by mDegrees about its centre while editing, then shifted by
        // the swipe offset; on screens 100 and up nothing is drawn and the result stays
        // transparent.
        int scale_W;
        int scale_H;

        // 実測定規画像を取込
        Bitmap bitmap = loadPictureFromLocal(SAVE_TEMP_PNG_NAME);
        // temp.png must decode here, since its size is read straight from the returned bitmap.
        scale_W = bitmap.getWidth();
        scale_H = bitmap.getHeight();

        // Bitmapデータの作成
        Bitmap work_bitmap = Bitmap.createBitmap(scale_W, scale_H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(work_bitmap);

        if (mode_type < 100) {
            // （回転度合）
            Matrix matrix = new Matrix();
            // Corners turned out of the frame are cut and the uncovered corners stay transparent.
            matrix.postRotate(mDegrees, scale_W / 2, scale_H / 2);
            canvas.drawBitmap(bitmap, matrix, null);

        }

        // 呼吸移動の調整（ライン平行移動）
        if (mode_type < 100 && (mPosition_x != 0 || mPosition_y != 0)) {
            Bitmap work_bitmap2 = Bitmap.createBitmap(scale_W, scale_H, Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(work_bitmap2);
            Matrix matrix = new Matrix();
            // 平行移動
            matrix.setTranslate(mPosition_x * 70 * (getResources().getDisplayMetrics().densityDpi / 160f), mPosition_y * 45 * (getResources().getDisplayMetrics().densityDpi / 160f));

            // 移動合成画像
            canvas2.drawBitmap(work_bitmap, matrix, null);

            return work_bitmap2;
        }

        return work_bitmap;
    }

    //-------------------------------------------------------------------
    // 画像をローカルから読み込み
    //-------------------------------------------------------------------
    private Bitmap loadPictureFromLocal(String fileName) {
        // Returns null when the file is missing or cannot be decoded; errors are only printed.
        Bitmap bitmap = null;

        try {
            InputStream in = openFileInput(fileName);

            bitmap = BitmapFactory.decodeStream(in);

            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /***************************************************************
     * 全画面広告の表示制御
     *
     ***************************************************************/
    private void viewAdFullShow() {
        // Picks the rate from mLogoDisp and shows the interstitial when nextInt returns 0; with
        // the start rate the guard short-circuits, so nextInt is never called with it.
        rnd = new Random();
        int randomNum;
        if (mLogoDisp) {
            randomNum = FishSize.AD_VIEW_RND_START;
        } else {
            randomNum = FishSize.AD_VIEW_RND_SAVE;
        }
        // While mLogoDisp is true the ad never shows; after that randomNum is AD_VIEW_RND_SAVE, 1,
        // and nextInt(1) is always 0, so the ad shows on every later call.
        if (randomNum != FishSize.AD_VIEW_RND_START && rnd.nextInt(randomNum) == 0) {
            NendAdInterstitial.showAd(this);
        }

    }

    /***************************************************************
     * 保存した画像をギャラリーに登録する
     *
     * @return 登録先のURI文字列
     ***************************************************************/
    private String addImageToGallery(final String filePath, final Long lastMod) {
        // ギャラリーに登録
        try {
            // Registers an already-written file with MediaStore by its _data path, with DATE_TAKEN
            // set to now. Any exception, including a null URI from insert, returns null, which the
            // caller treats as a failed save.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put("_data", filePath);

            ContentResolver cr = getApplicationContext().getContentResolver();
            return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    /***************************************************************
     * ファイル名を生成して返す。
     *
     * @return ファイル名
     ***************************************************************/
    private static String generateFileName(Long lastMod) {

        // 現在日時の作成
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyyMMdd_HHmmss", Locale.JAPAN);
        // Only the current time is used, formatted to the second.
        Date date = new Date();
        String dstr = sdf.format(date);

        // ファイル名を作成して返す
        return "fishsize_" + dstr + ".jpg";
    }

    /***************************************************************
     * MediaStoreに仮登録して画像保存フォルダのパスを返す。
     *
     * @return 保存先のパス
     ***************************************************************/
    private String insertImageFolder() {

        // Learns the folder MediaStore would use for a new image: an empty image row is inserted,
        // its _data path cut after the last slash, and the row deleted. A path /a/b/c.jpg yields
        // /a/b/; a failed insert, a null cursor or a path error gives an empty string.
        String result = "";

        ContentResolver contentResolver = getContentResolver();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {

            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor != null) {

                cursor.moveToNext();
                String temp = cursor.getString(cursor.getColumnIndex("_data"));
                try {
                    result = temp.substring(0, temp.lastIndexOf("/") + 1);
                } catch (Exception e) {
                }
                cursor.close();
            }

            // The inserted row is deleted whether or not its path could be read.
            contentResolver.delete(uri, null, null);
        }

        return result;

    }

    /***************************************************************
     * 画像ファイルからビットマップデータを取得し、スクリーンサイズに応じて縮小してプライベート領域に保存する。
     *
     ***************************************************************/
    private void setImageViewToBitmap() {
        // ビットマップ取得
        Bitmap bitmap;

        // 画像サイズをディスプレイに合わせる。
        // 縦長画像の向きも自動で補正
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Target size is the display size in pixels as reported at this moment.
        Point point = new Point();
        disp.getSize(point);
        int reqWidth = point.x;
        int reqHeight = point.y;
        // Bitmapオプションオブジェクトを作成する。
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions; the second pass below decodes with the chosen
        // sample size.
        options.inJustDecodeBounds = true;

        // BitmapFactoryのデコード処理を行う。
        BitmapFactory.decodeFile(mFilePath, options);

        // inSampleSizeを算出する。
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        int sampleSize = 1;
        // Landscape photos compare directly; portrait ones compare with swapped sides because they
        // are turned later. A 4000 x 3000 photo on a 1920 x 1080 display gives floor(3000/1080) =
        // 2 and floor(4000/1920) = 2, so sample size 2.
        if (outWidth > outHeight) {
            if (outHeight > reqHeight || outWidth > reqWidth) {
                // リサイズ元が指定値より大きい場合
                int heightRatio = (int) Math.floor((float) outHeight / reqHeight);
                int widthRatio = (int) Math.floor((float) outWidth / reqWidth);

                // 大きい方の比率をinSampleSizeの値とする。
                sampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
            }
        } else {
            // A 3000 x 4000 portrait checks 3000 against 1080 and 4000 against 1920, giving the
            // same size 2 as its landscape twin.
            if (outWidth > reqHeight || outHeight > reqWidth) {
                // リサイズ元が指定値より大きい場合
                int heightRatio = (int) Math.floor((float) outWidth / reqHeight);
                int widthRatio = (int) Math.floor((float) outHeight / reqWidth);

                // 大きい方の比率をinSampleSizeの値とする。
                sampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
            }
        }

        // inSampleSizeをセットする。
        options.inSampleSize = sampleSize;

        // Bitmapのデコードを行う。
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(mFilePath, options);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // 縦長画像の場合は横向きに回転
        if (width < height) {
            Matrix matrix = new Matrix();
            // Portrait bitmaps are turned 90 degrees counter-clockwise so the cache is always
            // landscape or square.
            float degrees = -90;
            // 回転処理
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();

        //縮小率
        float scale = Math.max((float) width / reqWidth, (float) height / reqHeight);

        // The exact fit follows: 2000 x 1500 on 1920 x 1080 gives scale max(1.04, 1.39) = 1.39 and
        // 1440 x 1080. A scale of 1 or less keeps the bitmap, and an OutOfMemoryError keeps the
        // unscaled one.
        if (scale > 1) {
            //縮小
            int newWidth = (int) (width / scale);
            int newHeight = (int) (height / scale);
            try {
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
            } catch (OutOfMemoryError e) {
                System.gc();
            }
        }
        // pngファイルとしてプライベート領域に出力する。
        savePictureToLocal(SAVE_TEMP_PNG_NAME, bitmap);

        // Recycled once written, so temp.png is the only copy; the drawing methods decode it
        // again.
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * プライベート領域にpngファイルとして出力する。
     *
     * @param fileName
     * @param bitmap
     */
    private void savePictureToLocal(String fileName, Bitmap bitmap) {

        // MODE_PRIVATE replaces any earlier file of that name; write errors are only printed.
        FileOutputStream os = null;

        try {
            // The PNG is written straight into the private temp.png.
            os = openFileOutput(fileName, MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
