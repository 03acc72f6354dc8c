package com.android.soulsense.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

import com.android.soulsense.abs.FinishListener;

public class WatchEditText extends EditText {
    private FinishListener pressDownListener;

    public WatchEditText(Context context) {
        super(context);
    }

    public WatchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WatchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs before the IME handles the key, so the listener hears a back press that closes the
     * keyboard. Only the release of the key calls onDone, so one press calls it once.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        Log.e("WatchEditText", "keyCode " + keyCode);
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (pressDownListener != null) {
                pressDownListener.onDone();
            }
        }
        // Always passes the key on, so the keyboard still closes.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnPressDownListener(FinishListener listener) {
        this.pressDownListener = listener;
    }
}
