/*
 * Lets the user calibrate a known reference length on a photo, lay up to SCALE_MAX measuring lines
 * over it, each labelled with a length scaled from that reference, then save the result as a JPEG
 * and share it. onCreate shrinks the chosen photo into the private file temp2.png when a
 * preference flag asks for it, and the drawing code reads that file. drawPhotoToBitmap fills
 * imageView1 with the rotated, swipe-shifted photo, and drawLineToBitmap fills imageView2 with
 * guides, rulers and labels. btnClick drives everything through mode_type: 0 sets the reference
 * edges, 1 to 10 edit one line each, 100 is the save screen and 101 offers sharing. Each click
 * updates the shared position fields, calls btnVisible and redraws; stored lines live in the
 * mScale_x1, mScale_x2 and mScale_y1 arrays, indexed by mode_type - 1.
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
 * mode_type and the scale_* position fields are read and written by btnClick, btnVisible and
 * drawLineToBitmap alike, so a change to what one mode value means has to be made in all three.
 */
public class SizeMeasure2 extends Activity implements NendAdInterstitial.OnClickListener, NendAdInterstitial.OnCompletionListener {

    /**
     * Button IDs passed to btnClick, where they are only compared. The 1 and 2 pairs move the
     * start edge (scale_x11 or scale_x21) in fine and coarse steps, and the 11 and 12 pairs move
     * the end edge (scale_x12 or scale_x22).
     */
    private final static int BTN_LEFT_1 = 1;
    private final static int BTN_LEFT_2 = 2;
    private final static int BTN_RIGHT_1 = 11;
    private final static int BTN_RIGHT_2 = 12;
    private final static int BTN_LEFT_11 = 101;
    private final static int BTN_LEFT_12 = 102;
    private final static int BTN_RIGHT_11 = 111;
    private final static int BTN_RIGHT_12 = 112;
    private final static int BTN_UP_1 = 201;
    private final static int BTN_DOWN_1 = 202;
    private final static int BTN_ROTATE_RIGHT = 401;
    private final static int BTN_ROTATE_LEFT = 402;
    private final static int BTN_ENTER = 1001;
    private final static int BTN_BACK = 1002;
    private final static int BTN_NEXT = 1003;

    /**
     * Step sizes in bitmap pixels: MOVE_SIZE_1 is the fine horizontal step, MOVE_SIZE_2 the coarse
     * one, MOVE_SIZE_3 the vertical step for a line's top, and MOVE_SIZE_4 the rotation step in
     * degrees.
     */
    private final static int MOVE_SIZE_1 = 2;
    private final static int MOVE_SIZE_2 = 30;
    private final static int MOVE_SIZE_3 = 20;
    private final static int MOVE_SIZE_4 = 1;

    /**
     * DEFAULT_LEFT is the inset given to an edge still at 0 on its first draw (100 and width -
     * 100), and DEFAULT_LEFT - 40 is the fallback top of a new line. DEFAULT_MARGE keeps guides
     * and labels 10 px off the bitmap border.
     */
    private final static int DEFAULT_LEFT = 100;
    private final static int DEFAULT_MARGE = 10;

    /**
     * Share buttons, acted on only in the last branch of btnClick, which is reached after a
     * successful save moves mode_type past 100.
     */
    private final static int BTN_LINE = 301;
    private final static int BTN_APP = 304;

    /**
     * Alpha out of 255 for the white backing boxes behind rulers and text, about three quarters
     * opaque. SAVE_TEMP_PNG_NAME is the app-private file holding the display-sized photo.
     */
    private final static int ALPHA_BALLOON = 192;
    private final static String SAVE_TEMP_PNG_NAME = "temp2.png";

    private int mode_type = -1; //0:基準サイズの設定 1-10:倍率線の設定 100:保存処理

    /**
     * Size of temp2.png, set in onCreate. Every overlay bitmap is created at this size, and all
     * edge positions are clamped against it.
     */
    private int bitmap_width = 0;
    private int bitmap_height = 0;

    /**
     * Pixel positions of the reference's start and end edges, set in mode 0. Their difference is
     * the divisor that turns any line's pixel length into units.
     */
    private int scale_x11 = 0;
    private int scale_x12 = 0;

    /**
     * Start and end of the line being edited in modes 1 to 99. They are written back into
     * mScale_x1 and mScale_x2 when the user moves to another line or saves.
     */
    private int scale_x21 = 0;
    private int scale_x22 = 0;

    /**
     * Top edge of the current line's ruler. It starts from mScale_Last_y and is clamped so that
     * the 60 px ruler stays inside the bitmap.
     */
    private int scale_y11 = 0;

    /**
     * Rotation in degrees applied to the photo on screen. When saving, drawLineToBitmap applies
     * the opposite rotation to the lines, so photo and lines keep the same angle between them.
     */
    private float mDegrees = 0.0f;

    /**
     * Number of lines drawn in modes 100 and up. While editing, it grows only when BTN_NEXT leaves
     * a line beyond the count; BTN_ENTER and BTN_BACK reset it to the current line number.
     */
    private int mScale_num = 1;
    /**
     * SCALE_MAX is a compile-time constant, so it can size these arrays before its declaration.
     * Slot i holds line i + 1. A 0 in mScale_y1 marks a slot not yet positioned, which makes
     * BTN_ENTER and BTN_NEXT fall back to mScale_Last_y.
     */
    private int mScale_x1[] = new int[SCALE_MAX];
    private int mScale_x2[] = new int[SCALE_MAX];
    private int mScale_y1[] = new int[SCALE_MAX];

    /**
     * Top of the line from the previous save, read from pref_last_measure_top_2 and written back
     * after each successful save.
     */
    private int mScale_Last_y = 0;

    private static final int SCALE_MAX = 10;

    /**
     * Swipe offset in steps. mPosition_x stays within -1..1 and mPosition_y within -1..0. Both
     * drawing methods shift their output by this many steps while mode_type is below 100.
     */
    private int mPosition_x = 0;
    private int mPosition_y = 0;

    /**
     * Minimum finger travel in touch pixels along either axis for a release to count as a swipe on
     * that axis.
     */
    private final static float TOUCH_MOVE_POINT = 70.0f;

    /**
     * Set on ACTION_DOWN and cleared on UP or CANCEL, so an UP without a DOWN seen by this
     * activity is ignored.
     */
    private boolean mFlg_Touch_Down = false;
    private float mStart_Touch_x = 0.0f;
    private float mStart_Touch_y = 0.0f;

    /**
     * Calibration length of the reference in the chosen unit. When the stored preference is empty
     * or unparsable, onCreate falls back to that unit's default.
     */
    private float mReference_Cm = 0.0f;         //基準サイズ
    private String mReference_Name = "";        //基準物

    private String mSize_Color = "#000000";     //サイズ文字色
    private float mSize_TextSize = 50.0f;       //サイズ文字サイズ
    private String mMeasureDisp = "ON";         //表示/非表示

    private  int mMeasureType = 0;              //0:ルーラー　1:スケール
    private String mUnit_Type = "cm";           //単位

    private String mDateDisp = "0";             //日時表示 0:非表示 1:右上 2:右下 3:左下
    private String mLastDate = "";              //日付

    private String mMsg_Color = "#ff0000";      //メッセージの色

    /**
     * Directory for saved JPEGs. Empty means unknown, so the first save asks insertImageFolder and
     * keeps the answer for later saves in this activity.
     */
    private String mSaveDir = "";

    private String mSaveFile = "";              //保存したファイル名
    private String mFilePath = "";              //元画像のファイル名

    /**
     * Content URI of the last saved image, sent as EXTRA_STREAM by the share button.
     */
    private Uri mSaveUri;

    /**
     * True until the first window focus. viewAdFullShow reads it to skip the ad on that first
     * call.
     */
    private boolean mLogoDisp = true;

    /**
     * Copy of pref_flg_create_temp_png_2. A value of 0 makes onCreate rebuild temp2.png from
     * mFilePath.
     */
    private int mFlgCreateTempPng2 = 0;
    /**
     * When true, guides are drawn vertically, rulers horizontally, and x positions are clamped
     * against the bitmap width. When false, the axes are swapped and the height is used instead.
     */
    private boolean mFlgMeasureRotate = true;

    /**
     * Wires every button to btnClick, loads settings, builds temp2.png when the flag asks for it,
     * then paints both layers. The movement and rotation buttons are also passed to
     * LongClickRepeatAdapter.bless; Next, Enter, Back, Line and App are not.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //アクティビティの表示
        setContentView(R.layout.activity_size_measure_2);

        //各ボタンの設定
        ImageButton btnLeft2 = (ImageButton)findViewById(R.id.btnLeft2);
        btnLeft2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_LEFT_2);
            }
        });
        LongClickRepeatAdapter.bless(btnLeft2);

        ImageButton btnLeft1 = (ImageButton)findViewById(R.id.btnLeft1);
        btnLeft1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_LEFT_1);
            }
        });
        LongClickRepeatAdapter.bless(btnLeft1);

        ImageButton btnRight1 = (ImageButton)findViewById(R.id.btnRight1);
        btnRight1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_RIGHT_1);
            }
        });
        LongClickRepeatAdapter.bless(btnRight1);

        ImageButton btnRight2 = (ImageButton)findViewById(R.id.btnRight2);
        btnRight2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_RIGHT_2);
            }
        });
        LongClickRepeatAdapter.bless(btnRight2);

        ImageButton btnLeft12 = (ImageButton)findViewById(R.id.btnLeft12);
        btnLeft12.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_LEFT_12);
            }
        });
        LongClickRepeatAdapter.bless(btnLeft12);

        ImageButton btnLeft11 = (ImageButton)findViewById(R.id.btnLeft11);
        btnLeft11.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_LEFT_11);
            }
        });
        LongClickRepeatAdapter.bless(btnLeft11);

        ImageButton btnRight11 = (ImageButton)findViewById(R.id.btnRight11);
        btnRight11.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_RIGHT_11);
            }
        });
        LongClickRepeatAdapter.bless(btnRight11);

        ImageButton btnRight12 = (ImageButton)findViewById(R.id.btnRight12);
        btnRight12.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_RIGHT_12);
            }
        });
        LongClickRepeatAdapter.bless(btnRight12);

        ImageButton btnUp1 = (ImageButton)findViewById(R.id.btnUp1);
        btnUp1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_UP_1);
            }
        });
        LongClickRepeatAdapter.bless(btnUp1);

        ImageButton btnDown1 = (ImageButton)findViewById(R.id.btnDown1);
        btnDown1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_DOWN_1);
            }
        });
        LongClickRepeatAdapter.bless(btnDown1);

        ImageButton btnRotateLeft = (ImageButton)findViewById(R.id.btnRotateLeft);
        btnRotateLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_ROTATE_LEFT);
            }
        });
        LongClickRepeatAdapter.bless(btnRotateLeft);

        ImageButton btnRotateRight = (ImageButton)findViewById(R.id.btnRotateRight);
        btnRotateRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_ROTATE_RIGHT);
            }
        });
        LongClickRepeatAdapter.bless(btnRotateRight);

        Button btnNext = (Button)findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_NEXT);
            }
        });

        Button btnEnter = (Button)findViewById(R.id.btnEnter);
        btnEnter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_ENTER);
            }
        });

        Button btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_BACK);
            }
        });

        ImageButton btnLine = (ImageButton)findViewById(R.id.btnLine);
        btnLine.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_LINE);
            }
        });

        Button btnApp = (Button)findViewById(R.id.btnApp);
        btnApp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClick(BTN_APP);
            }
        });

        //プリファレンスから各設定情報を取得
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The unit is read first because the fallback below depends on it. An empty stored
        // reference makes parseFloat throw, which selects the cm, mm or ft default, and the inch
        // default for any other unit.
        mUnit_Type = preferences.getString("pref_unit_type", getString(R.string.pref_reference_size_unit));
        try{
            mReference_Cm = Float.parseFloat(preferences.getString(
                    "pref_reference_cm",""));
        }catch (NumberFormatException e){
            if(mUnit_Type.equals("cm")){
                mReference_Cm = Setting.DEFAULT_REFERENCE_CM;
            }else if(mUnit_Type.equals("mm")){
                mReference_Cm = Setting.DEFAULT_REFERENCE_MM;
            }else if(mUnit_Type.equals("ft")){
                mReference_Cm = Setting.DEFAULT_REFERENCE_FT;
            }else{
                mReference_Cm = Setting.DEFAULT_REFERENCE_IN;
            }
        }

        mReference_Name = preferences.getString("pref_reference_name", getString(R.string.pref_reference_default));
        // Color preferences are stored without the leading '#', so it is added here for
        // Color.parseColor in drawLineToBitmap.
        mSize_Color = "#" + preferences.getString("pref_size_color", getString(R.string.list_value_color_black));
        mSize_TextSize = Float.parseFloat(preferences.getString("pref_size_textsize", getString(R.string.list_value_textsize_50)));
        mMeasureDisp = preferences.getString("pref_measure_disp",getString(R.string.list_value_measure_disp_on));
        // Only the on2 display value switches to the scale style (mMeasureType 1); every other
        // value keeps the ruler.
        if(mMeasureDisp.equals(getString(R.string.list_value_measure_disp_on2))){
            mMeasureType = 1;
        }
        mScale_Last_y = preferences.getInt("pref_last_measure_top_2",0);
        mDateDisp = preferences.getString("pref_date_disp","2");
        mLastDate = preferences.getString("pref_last_date","");
        mMsg_Color = "#" + preferences.getString("pref_msg_color", getString(R.string.list_value_color_red));
        mSaveDir = preferences.getString("pref_save_dir", "");
        mFilePath = preferences.getString("pref_file_path", "");
        mFlgCreateTempPng2 = preferences.getInt("pref_flg_create_temp_png_2", 0);
        // temp2.png is rebuilt only while the flag is 0. The flag is then set to 1, so later
        // launches reuse the stored file until the flag is 0 again.
        if(mFlgCreateTempPng2 == 0){
            //ここで背景画像をcanvasで扱えるサイズにして保存する
            setImageViewToBitmap();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("pref_flg_create_temp_png_2",1);
            editor.apply();
        }

        //変数を初期化
        mode_type = 0;
        // Zero edges get defaults on the first draw in drawLineToBitmap, so clearing them here
        // gives a fresh reference at 100 and width - 100.
        bitmap_width = 0;
        bitmap_height = 0;
        scale_x11 = 0;
        scale_x12 = 0;
        scale_x21 = 0;
        scale_x22 = 0;
        // A new first line starts at the top used in the last save.
        scale_y11 = mScale_Last_y;
        mDegrees = 0.0f;

        //ローカルに保存されたファイルを読み込んで、キャンパスにセットする
        Bitmap bitmap = loadPictureFromLocal(SAVE_TEMP_PNG_NAME);
        // If temp2.png is missing or cannot be decoded, both views stay empty and bitmap_width
        // stays 0.
        if(null != bitmap){

            //bitmapの取得に成功したら、オリジナル縦横のサイズを取得
            bitmap_width = bitmap.getWidth();
            bitmap_height = bitmap.getHeight();

            // The size must be set before either draw, because both overlays and all edge clamps
            // use it. drawPhotoToBitmap decodes the file again and adds rotation and the swipe
            // offset.
            bitmap =  drawPhotoToBitmap();
            ImageView imageView1 = (ImageView)findViewById(R.id.imageView1);
            imageView1.setImageBitmap(bitmap);

            bitmap =  drawLineToBitmap();
            ImageView imageView2 = (ImageView)findViewById(R.id.imageView2);
            imageView2.setImageBitmap(bitmap);
        }
    }

    /**
     * Turns a completed touch into at most one step on each axis. A release more than 70 px above
     * the press moves y from 0 to -1, and one below moves it back. Horizontal travel moves x one
     * step within -1..1. Example: a press at x 500 released at x 380 travels 120 > 70 leftward, so
     * mPosition_x drops from 0 to -1. From mode 100 on, touches are ignored.
     */
    public boolean onTouchEvent(MotionEvent event){

        boolean flg_move = false;

        if(mode_type < 100){
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mFlg_Touch_Down = true;
                    mStart_Touch_x = event.getX();
                    mStart_Touch_y = event.getY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    break;

                case MotionEvent.ACTION_UP:
                    if(mFlg_Touch_Down){
                        //指を離した
                        //上下の駒送り
                        mFlg_Touch_Down = false;
                        if(Math.abs(mStart_Touch_y - event.getY()) > TOUCH_MOVE_POINT){
                            if(mStart_Touch_y - event.getY() > 0){
                                // Only one vertical step exists: up from 0 to -1, and down from -1
                                // back to 0.
                                if(mPosition_y == 0){
                                    mPosition_y--;
                                    flg_move = true;
                                }
                            }else{
                                if(mPosition_y == -1){
                                    mPosition_y++;
                                    flg_move = true;
                                }
                            }
                        }

                        //左右に駒送り
                        if(Math.abs(mStart_Touch_x - event.getX()) > TOUCH_MOVE_POINT){
                            if(mStart_Touch_x -event.getX() > 0){
                                if(mPosition_x > -1){
                                    mPosition_x--;
                                    flg_move = true;
                                }
                            }else{
                                if(mPosition_x < 1){
                                    mPosition_x++;
                                    flg_move = true;
                                }
                            }
                        }

                        // Both layers carry the same offset, so they are redrawn together to stay
                        // aligned.
                        if(flg_move){
                            Bitmap bitmap =  drawPhotoToBitmap();
                            ImageView imageView1 = (ImageView)findViewById(R.id.imageView1);
                            imageView1.setImageBitmap(bitmap);
                            bitmap =  drawLineToBitmap();
                            ImageView imageView2 = (ImageView)findViewById(R.id.imageView2);
                            imageView2.setImageBitmap(bitmap);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mFlg_Touch_Down = false;
                    //指を離した
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * The first focus gain calls viewAdFullShow while mLogoDisp is still true, which that method
     * skips. Clearing the flag afterwards makes later focus changes do nothing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if(mLogoDisp) {
            //インタースティシャル広告
            viewAdFullShow();
            mLogoDisp = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Both ad callbacks switch on their argument with only a default branch, so no click type or
     * status changes the activity.
     */
    @Override
    public void onClick(NendAdInterstitial.NendAdInterstitialClickType nendAdInterstitialClickType) {
        switch (nendAdInterstitialClickType) {
            default:
                break;
        }
    }

    @Override
    public void onCompletion(NendAdInterstitial.NendAdInterstitialStatusCode nendAdInterstitialStatusCode) {
        switch (nendAdInterstitialStatusCode) {
            default:
        }
    }
    /**
     * ボタンごとの処理
     * @param btn_type : ボタンの種別
     */
    private void btnClick(int btn_type){

        // flgDraw marks a rotation change, the only case that rebuilds the photo layer here. The
        // line layer is rebuilt after every click except Cancel in mode 0, which returns early.
        boolean flgDraw = false;

        // Mode 0 moves the reference edges scale_x11 and scale_x12 and rotates the photo.
        if(mode_type == 0){
            //基準サイズの設定

            switch(btn_type){
                case BTN_ENTER:           //次へ
                    // A reference of no width would make every line's length infinite.
                    if(scale_x11 == scale_x12){
                        break;
                    }
                    mode_type = 1;
                    mScale_num = 1;

                    scale_x21 = mScale_x1[mode_type - 1];
                    scale_x22 = mScale_x2[mode_type - 1];
                    if(mScale_y1[mode_type - 1] == 0){
                        scale_y11 = mScale_Last_y;
                    }else{
                        scale_y11 = mScale_y1[mode_type - 1];
                    }
                    break;
                case BTN_LEFT_1:
                    scale_x11 = scale_x11 - MOVE_SIZE_1;
                    // Leftward moves clamp at 1. Rightward moves clamp at the dimension minus 1,
                    // but only once they pass the dimension. Example: with bitmap_width 720, 700 +
                    // 30 = 730 becomes 719, while 690 + 30 = 720 is kept.
                    if(scale_x11 <= 0){
                        scale_x11 = 1;
                    }
                    break;
                case BTN_RIGHT_1:
                    scale_x11 = scale_x11 + MOVE_SIZE_1;
                    // With mFlgMeasureRotate true, x positions run along the bitmap width;
                    // otherwise they run along its height.
                    if(mFlgMeasureRotate){
                        if(scale_x11 > bitmap_width){
                            scale_x11 = bitmap_width - 1;
                        }
                    }else{
                        if(scale_x11 > bitmap_height){
                            scale_x11 = bitmap_height - 1;
                        }
                    }
                    break;
                case BTN_LEFT_2:
                    scale_x11 = scale_x11 - MOVE_SIZE_2;
                    if(scale_x11 <= 0){
                        scale_x11 = 1;
                    }
                    break;
                case BTN_RIGHT_2:
                    scale_x11 = scale_x11 + MOVE_SIZE_2;
                    if(mFlgMeasureRotate){
                        if(scale_x11 > bitmap_width){
                            scale_x11 = bitmap_width - 1;
                        }
                    }else{
                        if(scale_x11 > bitmap_height){
                            scale_x11 = bitmap_height - 1;
                        }
                    }
                    break;
                case BTN_LEFT_11:
                    scale_x12 = scale_x12 - MOVE_SIZE_1;
                    if(scale_x12 <= 0){
                        scale_x12 = 1;
                    }
                    break;
                case BTN_RIGHT_11:
                    scale_x12 = scale_x12 + MOVE_SIZE_1;
                    if(mFlgMeasureRotate){
                        if(scale_x12 > bitmap_width){
                            scale_x12 = bitmap_width - 1;
                        }
                    }else{
                        if(scale_x12 > bitmap_height){
                            scale_x12 = bitmap_height - 1;
                        }
                    }
                    break;
                case BTN_LEFT_12:
                    scale_x12 = scale_x12 - MOVE_SIZE_2;
                    if(scale_x12 <= 0){
                        scale_x12 = 1;
                    }
                    break;
                case BTN_RIGHT_12:
                    scale_x12 = scale_x12 + MOVE_SIZE_2;
                    if(mFlgMeasureRotate){
                        if(scale_x12 > bitmap_width){
                            scale_x12 = bitmap_width - 1;
                        }
                    }else{
                        if(scale_x12 > bitmap_height){
                            scale_x12 = bitmap_height - 1;
                        }
                    }
                    break;
                case BTN_ROTATE_RIGHT:
                    // Only rotation changes the photo layer, so only these two cases set flgDraw.
                    flgDraw = true;
                    mDegrees += MOVE_SIZE_4;
                    break;
                case BTN_ROTATE_LEFT: //左に1度回転
                    flgDraw = true;
                    mDegrees -= MOVE_SIZE_4;
                    break;
                case BTN_BACK:        //戻るボタン
                    // Cancel ends the activity and skips the redraw at the end of this method.
                    finish();
                    return;
                default:
                    break;
            }
        }else if(mode_type > 0 && mode_type < 100){
            //１０本の修正線の設定
            switch(btn_type){
                case BTN_NEXT:         //次へボタン
                    if(mode_type > mScale_num){

                        mScale_num++;
                    }
                    mScale_x1[mode_type - 1] = scale_x21;
                    mScale_x2[mode_type - 1] = scale_x22;
                    mScale_y1[mode_type - 1] = scale_y11;

                    mode_type++;
                    scale_x21 = mScale_x1[mode_type - 1];
                    scale_x22 = mScale_x2[mode_type - 1];
                    if(mScale_y1[mode_type - 1] == 0){
                        scale_y11 = mScale_Last_y;
                    }else{
                        scale_y11 = mScale_y1[mode_type - 1];
                    }
                    break;
                // Ends editing. The current line is stored and becomes the last one drawn, so
                // higher-numbered lines left from earlier visits are neither drawn nor saved.
                case BTN_ENTER:           //次へ
                    mScale_x1[mode_type - 1] = scale_x21;
                    mScale_x2[mode_type - 1] = scale_x22;
                    mScale_y1[mode_type - 1] = scale_y11;
                    mScale_num = mode_type;
                    mode_type = 100;
                    break;
                case BTN_BACK:           //前へ
                    mScale_x1[mode_type - 1] = scale_x21;
                    mScale_x2[mode_type - 1] = scale_x22;
                    mScale_y1[mode_type - 1] = scale_y11;
                    mode_type--;

                    mScale_num = mode_type;

                    if(mode_type > 0){
                        scale_x21 = mScale_x1[mode_type - 1];
                        scale_x22 = mScale_x2[mode_type - 1];
                        scale_y11 = mScale_y1[mode_type - 1];
                    }
                    break;
                // The cases below match mode 0 but move the current line's start (scale_x21) and
                // end (scale_x22).
                case BTN_LEFT_1:       //始点を左へ移動
                    scale_x21 = scale_x21 - MOVE_SIZE_1;
                    if(scale_x21 <= 0){
                        scale_x21 = 1;
                    }
                    break;
                case BTN_RIGHT_1:      //始点を右へ移動
                    scale_x21 = scale_x21 + MOVE_SIZE_1;
                    if(mFlgMeasureRotate){
                        if(scale_x21 > bitmap_width){
                            scale_x21 = bitmap_width - 1;
                        }
                    }else{
                        if(scale_x21 > bitmap_height){
                            scale_x21 = bitmap_height - 1;
                        }
                    }
                    break;
                case BTN_LEFT_11:       //終点を左へ移動
                    scale_x22 = scale_x22 - MOVE_SIZE_1;
                    if(scale_x22 <= 0){
                        scale_x22 = 1;
                    }
                    break;
                case BTN_RIGHT_11:      //終点を右へ移動
                    scale_x22 = scale_x22 + MOVE_SIZE_1;
                    if(mFlgMeasureRotate){
                        if(scale_x22 > bitmap_width){
                            scale_x22 = bitmap_width - 1;
                        }
                    }else{
                        if(scale_x22 > bitmap_height){
                            scale_x22 = bitmap_height - 1;
                        }
                    }
                    break;
                case BTN_LEFT_2:        //始点を大きく左へ移動
                    scale_x21 = scale_x21 - MOVE_SIZE_2;
                    if(scale_x21 <= 0){
                        scale_x21 = 1;
                    }
                    break;
                case BTN_RIGHT_2:       //始点を大きく右へ移動
                    scale_x21 = scale_x21 + MOVE_SIZE_2;
                    if(mFlgMeasureRotate){
                        if(scale_x21 > bitmap_width){
                            scale_x21 = bitmap_width - 1;
                        }
                    }else{
                        if(scale_x21 > bitmap_height){
                            scale_x21 = bitmap_height - 1;
                        }
                    }
                    break;
                case BTN_LEFT_12:        //終点を大きく左へ移動
                    scale_x22 = scale_x22 - MOVE_SIZE_2;
                    if(scale_x22 <= 0){
                        scale_x22 = 1;
                    }
                    break;
                case BTN_RIGHT_12:       //終点を大きく右へ移動
                    scale_x22 = scale_x22 + MOVE_SIZE_2;
                    if(mFlgMeasureRotate){
                        if(scale_x22 > bitmap_width){
                            scale_x22 = bitmap_width - 1;
                        }
                    }else{
                        if(scale_x22 > bitmap_height){
                            scale_x22 = bitmap_height - 1;
                        }
                    }
                    break;
                case BTN_UP_1:         //上へ移動
                    // The ruler top moves in 20 px steps and stops at 1. The lower limit is the
                    // dimension minus 60, so the ruler and its label, drawn up to 60 px below the
                    // top, stay on the bitmap; with bitmap_height 1280 the top stops at 1220.
                    scale_y11 = scale_y11 - MOVE_SIZE_3;
                    if(scale_y11<=0){
                        scale_y11 = 1;
                    }

                    break;
                case BTN_DOWN_1:        //下へ移動
                    scale_y11 = scale_y11 + MOVE_SIZE_3;
                    if(mFlgMeasureRotate){
                        if(scale_y11 > (bitmap_height - 60)){
                            scale_y11 = bitmap_height - 60;
                        }
                    }else{
                        if(scale_y11 > (bitmap_width - 60)){
                            scale_y11 = bitmap_width - 60;
                        }
                    }

                    break;
                default:
                    break;
            }
        }else if(mode_type == 100){
            switch(btn_type) {
                // Saving draws the composite while mode_type is 100, so drawLineToBitmap adds the
                // unrotated photo, turns the lines by -mDegrees, and adds the date and the
                // annotation without the swipe offset.
                case BTN_ENTER:    //保存ボタン
                    //ここにアプリから保存する場合の処理
                    Bitmap bitmap = drawLineToBitmap();

                    String saveImageUrl = null;

                    // The directory is looked up once and kept in mSaveDir. If the lookup returns
                    // empty, the bitmap is handed to MediaStore.Images.Media.insertImage instead.
                    if (mSaveDir.equals("")) {
                        //保存先ディレクトリを取得
                        mSaveDir = insertImageFolder();
                    }
                    if (!mSaveDir.equals("")) {
                        Date today = new Date();
                        // The file name and DATE_TAKEN come from pref_last_mod, or from the
                        // current time when that key is absent.
                        long last_mod = PreferenceManager.getDefaultSharedPreferences(this).
                                getLong("pref_last_mod", today.getTime());

                        String saveFileName = generateFileName(last_mod);

                        // 存在確認
                        int i = 0;
                        // Tries names until one does not exist. Each retry splits the previous
                        // candidate at its dot and appends i, so suffixes accumulate: for base
                        // N.jpg the tries are N.jpg, N1.jpg, N12.jpg, N123.jpg. The split needs
                        // exactly one dot, which names from generateFileName have.
                        while (true) {
                            if (i > 0) {
                                String[] str = saveFileName.split(Pattern.quote("."), 0);
                                saveFileName = str[0] + i + "." + str[1];
                            }

                            File newfile;
                            boolean notExist = true;
                            newfile = new File(mSaveDir, saveFileName);
                            if (newfile.exists()) {
                                notExist = false;
                            }

                            if (notExist) {
                                break;
                            }

                            i++;
                        }
                        File infile = new File(mSaveDir, saveFileName);

                        FileOutputStream outstream = null;
                        try {
                            outstream = new FileOutputStream(infile);
                            // JPEG at quality 100. The stream is flushed before the file path is
                            // registered with the gallery.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
                            outstream.flush();
                            // addImageToGallery returns null on failure, and an IOException also
                            // leaves saveImageUrl null; both lead to the error toast below.
                            saveImageUrl = addImageToGallery(infile.getAbsolutePath(), last_mod);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (outstream != null) {
                                try {
                                    outstream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        saveImageUrl = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "", null);
                    }

                    // On success, the content URI is resolved to a file path for the share
                    // buttons, the line top is remembered, and mode_type moves to 101, which
                    // btnVisible turns into the share screen.
                    if(saveImageUrl != null){
                        Toast.makeText(this, R.string.toast_msg_save, Toast.LENGTH_SHORT).show();

                        //mSaveFileは後のAPP連携のために作っておく
                        ContentResolver resolver = SizeMeasure2.this.getContentResolver();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        mSaveUri = Uri.parse(saveImageUrl);
                        Log.v("ITJ", "mSaveUri:" + mSaveUri.toString());
                        // Only the DATA column is requested, so column 0 of the first row is the
                        // saved file's path, which becomes mSaveFile.
                        Cursor cursor = resolver.query(mSaveUri, filePathColumn, null, null, null);
                        cursor.moveToFirst();
                        File f = new File(cursor.getString(0));
                        cursor.close();
                        mSaveFile = f.getPath();                        //アプリ連携などで使うファイル名をセット
                        Log.v("ITJ", "mSaveFile:" + mSaveFile);

                        //ファイル保存後、プリファレンスに現在の位置情報などを保存する
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = preferences.edit();
                        // The last top is kept apart from SizeMeasure's, under the key that
                        // onCreate reads back.
                        editor.putInt("pref_last_measure_top_2", scale_y11);
                        // pref_flg_free_rotate is set to 1 after each successful save.
                        editor.putInt("pref_flg_free_rotate", 1);
                        editor.apply();

                        mode_type++;
                        // The first focus change has already cleared mLogoDisp, so this call takes
                        // the random-frequency branch in viewAdFullShow.
                        viewAdFullShow();
                    }else{
                        Toast.makeText(this, R.string.toast_msg_err_save, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Reopens the last stored line for editing. mScale_num is at least 1 here, because
                // BTN_ENTER set it to a line number before entering mode 100.
                case BTN_BACK://測定に戻る（直前のラインを操作できる）
                    mode_type = mScale_num;
                    scale_x21 = mScale_x1[mode_type - 1];
                    scale_x22 = mScale_x2[mode_type - 1];
                    scale_y11 = mScale_y1[mode_type - 1];
                    break;
                default:
                    break;
            }
        }else{
            // After a save, the share actions use mSaveUri and mSaveFile set by the save branch
            // above.
            switch(btn_type){
                case BTN_APP:
                    try {
                        Intent intent;
                        // ACTION_SEND with the saved image's content URI as EXTRA_STREAM. Any
                        // failure, such as no matching app, shows an error toast.
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/jpeg");

                        intent.putExtra(Intent.EXTRA_STREAM, mSaveUri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }catch(Exception e){
                        Toast.makeText(this, R.string.toast_msg_err_outapp, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case BTN_LINE:
                    try {
                        Intent intent = Intent.parseUri("line://msg/image/" + mSaveFile, Intent.URI_INTENT_SCHEME);
                        startActivity(intent);
                    }catch(Exception e){
                        Toast.makeText(this, R.string.toast_msg_err_line, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case BTN_BACK:
                    // If FishSize is already in the task, CLEAR_TOP finishes the activities above
                    // it, this one included.
                    Intent intent = new Intent(this, FishSize.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
            }
        }

        //ボタン表示の作り直し
        btnVisible();

        //回転した場合は背景画像を再描画する
        if(flgDraw){
            // The photo layer is rebuilt here only after a rotation. Swipes redraw it from
            // onTouchEvent, so other clicks leave it as it is.
            Bitmap bitmap =drawPhotoToBitmap();
            ImageView imageView1 = (ImageView)findViewById(R.id.imageView1);
            imageView1.setImageBitmap(bitmap);
        }

        //ライン、補助線、設定線のdraw
        Bitmap bitmap =  drawLineToBitmap();
        // The line layer is rebuilt after every handled click, so guides, rulers and messages
        // follow the new state.
        ImageView imageView2 = (ImageView)findViewById(R.id.imageView2);
        imageView2.setImageBitmap(bitmap);
    }
    /**
     * ボタンの表示コントロールをする
     */
    private void btnVisible(){
        // Sets each mode's controls. Mode 0 shows the horizontal edge buttons and rotation. Line
        // modes add up and down and hide rotation. 100 hides all movement for the save screen. 101
        // hides Enter and shows the share buttons, with Back labelled close. Any value not listed,
        // including 1 to 99, takes the default branch.
        switch(mode_type) {
            case 0:
                //基準メジャー設定
                ((ImageButton) findViewById(R.id.btnLeft1)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft2)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnRight1)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnRight2)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft11)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft12)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnRight11)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnRight12)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnUp1)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnDown1)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRotateLeft)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnRotateRight)).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.btnBack)).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.btnBack)).setText(R.string.btn_cancel);
                ((Button) findViewById(R.id.btnEnter)).setText(R.string.btn_enter);
                ((Button) findViewById(R.id.btnNext)).setVisibility(View.GONE);
                ((ImageButton) findViewById(R.id.btnLine)).setVisibility(View.INVISIBLE);
                ((Button) findViewById(R.id.btnApp)).setVisibility(View.INVISIBLE);
                break;
            case 100:
                ((ImageButton) findViewById(R.id.btnLeft1)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft2)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRight1)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRight2)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft11)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft12)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRight11)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRight12)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnUp1)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnDown1)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRotateLeft)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRotateRight)).setVisibility(View.INVISIBLE);
                ((Button) findViewById(R.id.btnBack)).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.btnEnter)).setText(R.string.btn_save);
                ((Button) findViewById(R.id.btnNext)).setVisibility(View.GONE);
                ((ImageButton) findViewById(R.id.btnLine)).setVisibility(View.INVISIBLE);
                ((Button) findViewById(R.id.btnApp)).setVisibility(View.INVISIBLE);
                break;
            case 101:
                ((ImageButton) findViewById(R.id.btnLeft1)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft2)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRight1)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRight2)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft11)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft12)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRight11)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRight12)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnUp1)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnDown1)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRotateLeft)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRotateRight)).setVisibility(View.INVISIBLE);
                ((Button) findViewById(R.id.btnBack)).setText(R.string.btn_close);
                ((Button) findViewById(R.id.btnBack)).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.btnEnter)).setVisibility(View.GONE);
                ((Button) findViewById(R.id.btnNext)).setVisibility(View.GONE);
                ((ImageButton) findViewById(R.id.btnLine)).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.btnApp)).setVisibility(View.VISIBLE);
                break;
            default:
                ((ImageButton) findViewById(R.id.btnLeft1)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft2)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnRight1)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnRight2)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft11)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnLeft12)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnRight11)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnRight12)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnUp1)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnDown1)).setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.btnRotateLeft)).setVisibility(View.INVISIBLE);
                ((ImageButton) findViewById(R.id.btnRotateRight)).setVisibility(View.INVISIBLE);
                ((Button) findViewById(R.id.btnBack)).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.btnBack)).setText(R.string.btn_back);
                ((Button) findViewById(R.id.btnEnter)).setText(R.string.btn_enter2);
                // Next is hidden on line SCALE_MAX, so no more than SCALE_MAX lines can be
                // created.
                if (mode_type < SCALE_MAX) {
                    ((Button) findViewById(R.id.btnNext)).setVisibility(View.VISIBLE);
                } else {
                    ((Button) findViewById(R.id.btnNext)).setVisibility(View.GONE);
                }
                ((ImageButton) findViewById(R.id.btnLine)).setVisibility(View.INVISIBLE);
                ((Button) findViewById(R.id.btnApp)).setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * ビットマップにサイズの線を引く
     */
    private Bitmap drawLineToBitmap() {
        //Bitmapを作る
        Bitmap bitmap;
        // Starts from a transparent bitmap the size of temp2.png. While editing, it lies over
        // imageView1; from mode 100 on, it is the full image that gets saved.
        bitmap = Bitmap.createBitmap(bitmap_width, bitmap_height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        //保存時は背景画像を描いて、線の描画用に回転させる
        if (mode_type >= 100) {
            // On screen the photo carries +mDegrees and the lines none, so for saving the photo is
            // drawn unrotated and the lines are turned by -mDegrees about the same center. The
            // restore after the lines undoes this, so the date and annotation stay upright.
            Bitmap bitmap2 = loadPictureFromLocal(SAVE_TEMP_PNG_NAME);
            canvas.drawBitmap(bitmap2, 0, 0, null);

            canvas.save();
            canvas.rotate(-mDegrees, bitmap_width / 2, bitmap_height / 2);
        }

        //画面全体のライン処理
        Paint paint = new Paint();

        if(mode_type < 100){
            paint.setStrokeWidth(3.0f);
            //基準線の終端
            float line_end;
            // Guides span the full bitmap across the measuring axis, minus a 10 px margin at each
            // end.
            if(!mFlgMeasureRotate) {
                line_end = bitmap_width - DEFAULT_MARGE;
            }else{
                line_end = bitmap_height - DEFAULT_MARGE;
            }

            float left;
            float right;
            // The first draw in a mode gives zero edges their defaults: for a 720 px wide bitmap,
            // the start goes to 100 and the end to 620. The defaults are written back into the
            // fields, so they persist.
            if (mode_type == 0) {
                if (scale_x11 == 0) {
                    scale_x11 = DEFAULT_LEFT;
                }
                if (scale_x12 == 0) {
                    if(mFlgMeasureRotate){
                        scale_x12 = bitmap_width - DEFAULT_LEFT;
                    }else{
                        scale_x12 = bitmap_height - DEFAULT_LEFT;
                    }
                }
                left = scale_x11;
                right = scale_x12;
            } else {
                if (scale_x21 == 0) {
                    scale_x21 = DEFAULT_LEFT;
                }
                if (scale_x22 == 0) {
                    if(mFlgMeasureRotate){
                        scale_x22 = bitmap_width - DEFAULT_LEFT;
                    }else{
                        scale_x22 = bitmap_height - DEFAULT_LEFT;
                    }
                }
                left = scale_x21;
                right = scale_x22;
            }

            //基準線を表示
            paint.setColor(Color.BLUE);
            // The start edge is drawn in blue and the end edge in green, each as a full-length
            // guide.
            if(mFlgMeasureRotate) {
                canvas.drawLine(left, DEFAULT_MARGE, left, line_end, paint);
            }else{
                canvas.drawLine(DEFAULT_MARGE, left, line_end, left, paint);
            }

            paint.setColor(Color.GREEN);
            if(mFlgMeasureRotate) {
                canvas.drawLine(right, DEFAULT_MARGE, right, line_end, paint);
            }else{
                canvas.drawLine(DEFAULT_MARGE, right, line_end, right, paint);
            }
        }
        paint.setColor(Color.parseColor(mMsg_Color));
        paint.setTextSize(50);
        // The prompt names the reference object when a name is set, and uses the generic middle
        // string otherwise. Text is centered horizontally with its baseline at y 50.
        if (mode_type == 0) {

            if (mReference_Name.equals("")) {
                //基準メジャーを合わせてくださいを表示
                String str_msg = getString(R.string.canvas_msg_set_reference1) + getString(R.string.canvas_msg_set_reference2) + getString(R.string.canvas_msg_set_reference3);

                float text_size = paint.measureText(str_msg);

                canvas.drawText(str_msg, bitmap_width / 2 - text_size / 2, 50, paint);
            }else{
                String str_msg = getString(R.string.canvas_msg_set_reference1) + mReference_Name + getString(R.string.canvas_msg_set_reference3);

                float text_size = paint.measureText(str_msg);

                canvas.drawText(str_msg, bitmap_width / 2 - text_size / 2, 50, paint);
            }

        } else if(mode_type > 0 && mode_type < 100) {

            float text_size = paint.measureText(getString(R.string.canvas_msg_set_target));

            canvas.drawText(getString(R.string.canvas_msg_set_target), bitmap_width / 2 - text_size / 2, 50, paint);
        }

        //サイズ線のライン処理
        if (mode_type > 0 ) {
            //設定済みの線を描く
            int scale_loop = mode_type;
            if(mode_type >= 100){
                scale_loop = mScale_num;
            }

            for (int i = 0; i < scale_loop; i++) {
                int lineStartX = mScale_x1[i];
                int lineEndX = mScale_x2[i];
                int lineTop = mScale_y1[i];

                // The last line in the loop is the one being edited, so its live fields replace
                // its slot. A zero top becomes DEFAULT_LEFT - 40, that is 60, and is written back.
                if(mode_type < 100){
                    //現在設定中の線
                    if (i == scale_loop - 1) {
                        lineStartX = scale_x21;
                        lineEndX = scale_x22;
                        if(scale_y11 == 0){
                            scale_y11 = DEFAULT_LEFT - 40;
                        }
                        lineTop = scale_y11;
                    }
                }
                float unit_Cm = mReference_Cm;                                      //基準サイズ
                int unit_Len = lineEndX - lineStartX;                               //線の長さ
                // The reference span is scale_x12 - scale_x11 from mode 0, so a line as long as
                // the reference reads as mReference_Cm. For example, a reference of 8.9 over 400
                // px and a 600 px line gives 13.35. Mode 0 is not left while both reference edges
                // sit at the same position, so the divisor is never zero.
                float Len_Cm = unit_Cm * unit_Len / (scale_x12 - scale_x11);        //線に該当するcmの長さ
                // Example: a reference of 10 over 200 px and a 450 px line give Len_Cm 22.5,
                // tickCount 23 and Len_Unit 20 px per unit, so ticks fall at 20, 40 ... 440 px
                // from the start. If the end lies left of the start, Len_Cm is negative, tickCount
                // is at most 0, and no ticks are drawn.
                int tickCount = (int) Math.ceil(Len_Cm);                    //目盛りの数
                float Len_Unit = unit_Len / Len_Cm;

                //サイズ測定のルーラーなどを描く
                if(!mMeasureDisp.equals(getString(R.string.list_value_measure_disp_off))) {

                    // Rulers and scales are skipped only when the display preference equals the
                    // off value.
                    paint.setColor(Color.RED);
                    paint.setStrokeWidth(3.0f);
                    paint.setStyle(Paint.Style.STROKE);

                    switch (mMeasureType) {
                        // Ruler style: a 60 px deep box with a red outline and a translucent white
                        // fill, plus one tick per unit. Every fifth tick is black and twice as
                        // long (20 px against 10).
                        case 0:     //ルーラー
                            paint.setStyle(Paint.Style.STROKE);
                            if(mFlgMeasureRotate) {
                                canvas.drawRect(lineStartX, lineTop, lineEndX, (lineTop + 60), paint);
                            }else{
                                canvas.drawRect(lineTop,lineStartX , (lineTop + 60),lineEndX, paint);
                            }

                            // The translucent fill goes over the same rectangle after the outline,
                            // so the ticks drawn next sit on a light background.
                            paint.setStyle(Paint.Style.FILL);
                            paint.setColor(Color.WHITE);
                            paint.setAlpha(ALPHA_BALLOON);

                            if(mFlgMeasureRotate) {
                                canvas.drawRect(lineStartX, lineTop, lineEndX, (lineTop + 60), paint);
                            }else{
                                canvas.drawRect(lineTop, lineStartX,(lineTop + 60),lineEndX,  paint);
                            }
                            for (int z = 1; z < tickCount; z++) {
                                float x1 = (Len_Unit * z) + lineStartX;
                                if (z % 5 == 0) {
                                    paint.setColor(Color.BLACK);
                                    if(mFlgMeasureRotate) {
                                        canvas.drawLine(x1, lineTop, x1, lineTop + 20, paint);
                                    }else{
                                        canvas.drawLine(lineTop, x1, lineTop + 20, x1, paint);
                                    }
                                } else {
                                    paint.setColor(Color.RED);
                                    if(mFlgMeasureRotate) {
                                        canvas.drawLine(x1, lineTop, x1, lineTop + 10, paint);
                                    }else{
                                        canvas.drawLine(lineTop, x1, lineTop + 10, x1, paint);
                                    }
                                }
                            }
                            break;
                        // Scale style: a 10 px outlined strip with 10 px ticks, colored as on the
                        // ruler. The paint is still STROKE from above, so the strip is not filled.
                        case 1://ライン　＋　スケール
                            if(mFlgMeasureRotate) {
                                canvas.drawRect(lineStartX, lineTop, lineEndX, (lineTop + 10), paint);
                            }else{
                                canvas.drawRect(lineTop, lineStartX, (lineTop + 10),lineEndX ,  paint);
                            }
                            for (int z = 1; z < tickCount; z++) {
                                float x1 = (Len_Unit * z) + lineStartX;
                                if (z % 5 == 0) {
                                    paint.setColor(Color.BLACK);
                                } else {
                                    paint.setColor(Color.RED);
                                }
                                if(mFlgMeasureRotate) {
                                    canvas.drawLine(x1, lineTop, x1, lineTop + 10, paint);
                                }else{
                                    canvas.drawLine(lineTop, x1, lineTop + 10, x1, paint);
                                }
                            }

                            break;
                        default:
                            break;
                    }
                }

                //サイズの表示
                String str_cm = String.format("%.1f", (float) Math.ceil(Len_Cm * 10.0f) / 10.0f) + mUnit_Type;
                // The value is rounded up to one decimal: 12.34 becomes ceil(123.4) / 10 = 12.4.
                // String.format uses the default locale, so the decimal separator follows it. The
                // baseline sits 55 px below the line top, inside the 60 px ruler.
                float str_top = lineTop + 55;

                paint.setTextSize(mSize_TextSize);
                paint.setColor(Color.parseColor(mSize_Color));
                paint.setStyle(Paint.Style.FILL);

                float str_size = paint.measureText(str_cm);
                float str_left = lineStartX + unit_Len / 2 - str_size/2;    //線の半分を引いて中央寄せ
                // The label is centered on the line but never starts left of the 10 px margin.
                if(str_left < DEFAULT_MARGE){
                    str_left = DEFAULT_MARGE;
                }

                //スケール表示か非表示の場合は白で囲う
                if(mMeasureType > 0 || mMeasureDisp.equals(getString(R.string.list_value_measure_disp_off))){
                    // The box is sized from font metrics. Ascent is negative and descent positive,
                    // so fontHeight is the ascent's size minus the descent. The box spans from 5
                    // px above that height to 5 px below the baseline, with 5 px padding at the
                    // sides.
                    Paint.FontMetrics metrics = paint.getFontMetrics();
                    float fontHeight = -metrics.ascent + -metrics.descent;
                    Paint paintRect = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paintRect.setTextSize(mSize_TextSize);
                    paintRect.setColor(Color.WHITE);
                    paintRect.setAlpha(ALPHA_BALLOON);
                    float left = str_left - 5;
                    float right = str_left + str_size + 5;
                    float top = str_top - fontHeight - 5;
                    float bottom = str_top + 5;
                    RectF rect = new RectF(left, top, right, bottom);
                    // With the axes swapped, the box's x and y ranges are exchanged.
                    if(!mFlgMeasureRotate) {
                        rect = new RectF(top, left, bottom, right);
                    }
                    canvas.drawRoundRect(rect, 5, 5, paintRect);
                }


                if(mFlgMeasureRotate) {
                    canvas.drawText(str_cm, str_left, str_top, paint);
                }else{
                    // With swapped axes, the canvas is turned -90 degrees about the label point
                    // before the text is drawn.
                    canvas.rotate(-90, str_top, str_left);
                    canvas.drawText(str_cm, str_top - str_size, str_left, paint);
                }

            }
        }


        // Pairs with canvas.save() above, so everything after this is drawn unrotated.
        if(mode_type >= 100){
            canvas.restore();
        }

        //ここに最新の撮影日時
        if(!mDateDisp.equals("0") && mode_type >= 100){
            //最新の撮影日時をテキストで登録
            paint.setTextSize(30);
            // The date label is added only to the saved image, and only when the preference is not
            // "0".
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.FILL);

            // The box is the text width plus 10 px wide and the ascent plus 8 px high. Example: a
            // 300 px wide date with ascent 28, placed top right on a 720 px bitmap, gets a box
            // from x 405 to 715 and from y 5 to 41.
            float str_size = paint.measureText(mLastDate);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float fontHeight = - metrics.ascent;

            float fontHeight_y = -metrics.ascent;

            Paint paintRect = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintRect.setTextSize(30);
            paintRect.setColor(Color.WHITE);
            paintRect.setAlpha(ALPHA_BALLOON);
            float left = 5;
            float right = 15 + str_size;
            float top = 5;
            float bottom = fontHeight_y + 13;

            // Values 1 to 3 pick the top-right, bottom-right or bottom-left corner. Any other
            // number keeps the top-left values set above.
            switch (Integer.parseInt(mDateDisp)){
                case 1://右上
                    right = bitmap_width - 5;
                    left = bitmap_width - 15 - str_size;
                    top = 5;
                    bottom = 5 + fontHeight + 8;
                    break;
                case 2://右下
                    right = bitmap_width - 5;
                    left = bitmap_width - 15 - str_size;
                    top = bitmap_height - fontHeight - 13;
                    bottom = bitmap_height - 5;
                    break;
                case 3://左下
                    left = 5;
                    right= left + str_size + 10;
                    top = bitmap_height - fontHeight - 13;
                    bottom = bitmap_height - 5;
                    break;
                default:
                    break;
            }

            RectF rect = new RectF(left, top, right, bottom);
            canvas.drawRoundRect(rect, 5, 5, paintRect);
            // The baseline is placed one ascent below the box top, so the glyph tops meet the
            // box's top edge.
            canvas.drawText(mLastDate, left + 5, fontHeight_y + top, paint);
        }

        //自由測定モードの時は注釈を入れる
        if (mode_type >= 100) {
            // The saved image gets this annotation at the top left on an opaque white box. It is
            // drawn after the date, over the same spot that the date's default case uses.
            String msgFree = getString(R.string.canvas_msg_free_sign);

            //注釈をテキストで登録
            paint.setTextSize(30);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.FILL);

            float str_size = paint.measureText(msgFree);
            Paint.FontMetrics metrics = paint.getFontMetrics();

            float fontHeight_y = -metrics.ascent;

            Paint paintRect = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintRect.setTextSize(30);
            paintRect.setColor(Color.WHITE);
            paintRect.setAlpha(255);
            float left = 5;
            float right = 15 + str_size;
            float top = 5;
            float bottom = fontHeight_y + 13;

            RectF rect = new RectF(left, top, right, bottom);
            canvas.drawRoundRect(rect, 5, 5, paintRect);
            canvas.drawText(msgFree, left + 5, fontHeight_y + top, paint);
        }

        //スワイプした位置に合わせて移動する
        if(mode_type < 100 && (mPosition_x != 0 || mPosition_y != 0)){
            // While editing, a nonzero swipe offset returns a shifted copy. Each step is 70 dp
            // across and 45 dp down, converted with densityDpi / 160. At 480 dpi, offsets of -1
            // and -1 shift by -210 and -135 px; uncovered areas stay transparent and shifted-out
            // content is cut off.
            Bitmap bitmap2;
            bitmap2 = Bitmap.createBitmap(bitmap_width, bitmap_height, Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(bitmap2);
            Matrix m = new Matrix();
            m.setTranslate(mPosition_x * 70 * (getResources().getDisplayMetrics().densityDpi / 160f), mPosition_y * 45 * (getResources().getDisplayMetrics().densityDpi / 160f));
            canvas2.drawBitmap(bitmap,m , null);

            return bitmap2;
        }else{
            return bitmap;
        }

    }

    /**
     * 背景画像をビットマップに変更する
     */
    private Bitmap drawPhotoToBitmap(){


        // Decodes temp2.png again on each call and draws it rotated by mDegrees about its center
        // onto a same-size bitmap, so rotated corners are cropped and uncovered corners stay
        // transparent. From mode 100 on nothing is drawn and the result is transparent, because
        // drawLineToBitmap then includes the photo itself.
        Bitmap bitmap;
        bitmap = loadPictureFromLocal(SAVE_TEMP_PNG_NAME);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap bitmap2;
        bitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap2);

        if(mode_type < 100){
            Matrix m  = new Matrix();
            m.postRotate(mDegrees, width / 2, height / 2);
            canvas.drawBitmap(bitmap, m, null);
        }

        // Uses the same offset formula as drawLineToBitmap, so the photo and the lines move
        // together.
        if(mode_type < 100 && (mPosition_x != 0 || mPosition_y != 0)){
            Bitmap bitmap3;
            bitmap3 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas3 = new Canvas(bitmap3);
            Matrix m = new Matrix();
            m.setTranslate(mPosition_x * 70 * (getResources().getDisplayMetrics().densityDpi / 160f), mPosition_y * 45 * (getResources().getDisplayMetrics().densityDpi / 160f));
            canvas3.drawBitmap(bitmap2,m , null);
            return bitmap3;
        }else{
            return bitmap2;
        }
    }

    /**
     * ローカルに保存した画像ファイルをビットマップで読み込む
     */
    private Bitmap loadPictureFromLocal(String filepath) {

        // Reads from the app's private files directory. Returns null when the file is missing or
        // cannot be read, and BitmapFactory also returns null for data it cannot decode. No result
        // is cached; each call decodes again.
        Bitmap image = null;
        InputStream in;
        try {
            in = openFileInput(filepath);
            image = BitmapFactory.decodeStream(in);
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return image;
        } catch (IOException e) {
            e.printStackTrace();
            return image;
        }
        return image;
    }

    /**
     * Replaced with a new Random on each viewAdFullShow call.
     */
    Random rnd;
    /**
     * nendのインタースティシャル広告表示（ランダムなフリークエンシーをもたせる）
     */
    private void viewAdFullShow() {
        // ランダムクラスのオブジェクト作成
        rnd = new Random();
        // The frequency is always AD_VIEW_RND_SAVE, 1. The first call (mLogoDisp true) is skipped by
        // the AD_VIEW_RND_START marker. Every later call sees nextInt(1) == 0, so the ad is shown
        // every time.
        int frequency = FishSize.AD_VIEW_RND_SAVE;
        if(mLogoDisp){
            frequency = FishSize.AD_VIEW_RND_START;
        }
        if(frequency != FishSize.AD_VIEW_RND_START && rnd.nextInt(frequency) == 0) {
            // Show nend interstitial.
            NendAdInterstitial.showAd(this);
        }
    }

    /**
     * ファイル名を生成
     * @param lastMod 撮影日時
     * @return ファイル名
     */
    private static String generateFileName(Long lastMod) {
        // Formats the timestamp as yyyyMMdd_HHmmss in the device's default time zone. A fixed
        // locale keeps the numeric fields independent of the device language. The result has
        // exactly one dot, which the collision loop in btnClick relies on.
        Date date = new Date(lastMod);
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN);
        return "fishsize_" + dateFormatter.format(date) + ".jpg";
    }

    /**
     * ギャラリーに画像を登録
     * @param filePath 保存するファイルパス
     * @param last_mod  保存した日時
     */
    private String addImageToGallery(final String filePath, final Long last_mod) {
        // Registers an already written file with the media provider by its path (DATA), MIME type
        // and DATE_TAKEN from last_mod, and returns the new row's content URI as a string. If
        // insert returns null, toString throws a NullPointerException, and the catch turns it into
        // a null result like any other failure.
        try{
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATE_TAKEN,last_mod);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.ImageColumns.DATA, filePath);

            return getApplicationContext().getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values).toString();

        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * ギャラリーの保存先ディレクトリを取得する
     * @return  ディレクトリを返す
     */
    private String insertImageFolder(){

        // Finds where the provider stores new images by inserting an empty JPEG row, reading its
        // DATA path and deleting the row again. Only the directory is kept: a/b/c.jpg gives a/b/
        // with the trailing slash. Returns empty when the insert or query yields null, when the
        // path is null, or when it has no slash.
        String path="";
        ContentResolver cr = getContentResolver();
        ContentValues cv = new ContentValues();
        Uri newImage = null;

        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        newImage = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);

        if (newImage != null) {
            Cursor cursor = cr.query(newImage, null, null, null,null);
            if (cursor != null) {
                cursor.moveToNext();
                String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                try {
                    path = imagePath.substring(0, imagePath.lastIndexOf("/") + 1);
                } catch (Exception ex) {
                }
                cursor.close();
            }
            // The placeholder row is deleted whether or not a path was read.
            cr.delete(newImage, null, null);
        }
        return path;
    }

    /**
     * イメージファイルを画面サイズに合わせて保存
     */
    private void setImageViewToBitmap(){

        // Builds temp2.png from the photo at mFilePath: decode it subsampled, turn landscape to
        // portrait, shrink it to fit the display size reported by getSize, and save it as PNG.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point windowPoint = new Point();
        display.getSize(windowPoint);
        int dispWidth = windowPoint.x;
        int dispHeight = windowPoint.y;
        Log.v("ITJ", "dispWidth:" + windowPoint.x);
        Log.v("ITJ","dispHeight:" + windowPoint.y);

        // The first decode reads only the bounds; with inJustDecodeBounds set, no pixels are
        // allocated.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mFilePath, options);

        //画像サイズを取得
        int photoWidth = options.outWidth;
        int photoHeight = options.outHeight;

        //この時点でメモリ効率よく画面サイズに合うＢｉｔｍａｐを作成
        int scaleFactor = 1;
        // For a landscape photo the height is divided by the display height; otherwise the width
        // is divided by the display width. Example: a 4000x3000 photo on a 1080x1920 display gives
        // floor(3000/1920) = 1, and a 3000x4000 photo gives floor(3000/1080) = 2. A result of 0
        // acts like 1, and BitmapFactory rounds larger factors down to a power of two.
        if ((photoHeight > dispHeight) || (photoWidth > dispWidth)){
            if(photoWidth > photoHeight){
                scaleFactor = (int)Math.floor((float)photoHeight/dispHeight);
            }else{
                scaleFactor = (int)Math.floor((float)photoWidth/dispWidth);
            }
        }
        options.inSampleSize = scaleFactor;

        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        bitmap = BitmapFactory.decodeFile(mFilePath, options);

        //その後のcanvasでの処理を楽にするための処理
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        //横向きの画像の場合は、縦にする
        if(bitmapWidth > bitmapHeight){
            // Landscape images are turned 90 degrees clockwise, so the stored image is portrait or
            // square.
            Matrix matrix = new Matrix();
            matrix.postRotate(90f);
            bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight()
                ,matrix,true);
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }
        // rate is the larger overshoot of the two sides, so dividing both by it fits both.
        // Example: 1500x2000 on a 1080x1920 display gives max(1.389, 1.042) = 1.389 and a
        // 1080x1440 result.
        float rate = Math.max((float)bitmapWidth/dispWidth,(float)bitmapHeight/dispHeight);

        if(rate > 1){
            bitmapWidth = (int)(bitmapWidth/rate);
            bitmapHeight = (int)(bitmapHeight/rate);
            try{

                bitmap = Bitmap.createScaledBitmap(bitmap,bitmapWidth,bitmapHeight,false);

            } catch(OutOfMemoryError e) {
                // On OutOfMemoryError the unscaled bitmap is kept and saved. bitmapWidth and
                // bitmapHeight then hold the target size rather than the actual one, and they feed
                // only the log lines below.
                System.gc();
            }
        }

        //変換したｂｉｔｍａｐを保存しておく
        savePictureToLocal(SAVE_TEMP_PNG_NAME,bitmap);
        Log.v("ITJ","bitmapWidth:" + bitmapWidth);
        Log.v("ITJ","bitmapHeight:" + bitmapHeight);
        // The bitmap is recycled after saving because onCreate reads the saved file back instead
        // of using this object.
        if(bitmap != null){
            bitmap.recycle();
        }

    }

    /**
     * ビットマップをローカルに画像ファイルとして保存する
     */
    private void savePictureToLocal(String filename,Bitmap bitmap){

        // MODE_PRIVATE replaces any previous file of that name in the app's private files
        // directory. A write failure is only logged.
        try {
            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            // PNG is lossless, so the temp image that all later drawing is based on stays exact.
            bitmap.compress(Bitmap.CompressFormat.PNG,100,out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
