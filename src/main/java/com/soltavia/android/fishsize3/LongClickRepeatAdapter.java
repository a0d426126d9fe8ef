/*
 * Makes a view click repeatedly while held: a long press starts a Handler loop that calls
 * performClick every repeatInterval milliseconds, and lifting or cancelling the touch stops it
 * through a flag that both listeners share.
 */
package com.soltavia.android.fishsize3;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class LongClickRepeatAdapter
{
    /**
     * Default delay between repeated clicks, in milliseconds.
     */
    private static final int REPEAT_INTERVAL = 5;

    /**
     * Mutable holder, since the anonymous listeners can only capture final locals but must share
     * and change the flag.
     */
    private static class BooleanWrapper {
        public boolean value;
        public BooleanWrapper(boolean value){
            this.value = value;
        }
    }

    // Class method
    public static void bless(View view) {
        bless(REPEAT_INTERVAL, view);
    }
    public static void bless(final int repeatInterval, final View view) {
        // The Handler binds to the calling thread's looper, so bless must run on a looper thread
        // such as the UI thread.
        final Handler handler = new Handler();
        final BooleanWrapper isContinue = new BooleanWrapper(false);
        final Runnable repeatRunnable = new Runnable() {
            @Override
            public void run() {
                // Checked on every run so the loop stops at the first tick after the touch ends.
                if (!isContinue.value) {
                    return;
                }
                view.performClick();
                handler.postDelayed(this, repeatInterval);
            }
        };
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press so no normal click fires at its end;
                // repetition then runs until ACTION_UP or ACTION_CANCEL.
                isContinue.value = true;
                handler.post(repeatRunnable);
                return true;
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            // 長押しを解除
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    isContinue.value = false;
                }
                // Returning false leaves the touch to the view's own handling, which is what
                // detects the long press.
                return false;
            }
        });
    }
}
