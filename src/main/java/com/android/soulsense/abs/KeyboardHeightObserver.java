/*
 * Detects the soft keyboard opening and closing on every global layout pass by comparing the root
 * view height with the window's visible frame. It notifies registered KeyboardListeners only when
 * the shown or hidden state changes. The constructor registers the observer with the view tree, so
 * listeners added afterwards receive every later transition.
 */
package com.android.soulsense.abs;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

/**
 * description:监听键盘弹出
 */

public class KeyboardHeightObserver implements ViewTreeObserver.OnGlobalLayoutListener {

    private final List<KeyboardListener> listeners = new LinkedList<KeyboardListener>();
    private final View rootView;

    private int keyboardHeight;
    private boolean keyboardShown;

    public KeyboardHeightObserver(final View rootView) {
        this(rootView, false);
    }

    /**
     * The shown flag seeds the state, so only an opposite transition is reported; with true, the
     * first layout whose difference is below 100 reports a hide.
     */
    public KeyboardHeightObserver(final View rootView, final boolean shown) {
        this.rootView = rootView;
        keyboardShown = shown;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        final Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        final int screenHeight = rootView.getRootView().getHeight();

        // r.bottom is the position above soft keypad or device button.
        // If keypad is shown, the r.bottom is smaller than that before.
        int keypadHeight = screenHeight - (r.bottom - r.top);

        // Example: a root height of 2000 with a visible frame from 0 to 1200 gives 800, which is
        // over 100 and reports shown; a difference of exactly 100 matches neither branch, so the
        // state stays.
        if (!keyboardShown && keypadHeight > 100) {
            // keyboard is opened
            keyboardShown = true;
            notifyKeyboardShown(keypadHeight);
        } else if (keyboardShown && keypadHeight < 100) {
            // keyboard is closed
            keyboardShown = false;
            notifyKeyboardHidden();
        }
    }

    public void addKeyboardListener(final KeyboardListener listener) {
        listeners.add(listener);
    }

    private void notifyKeyboardShown(final int keyboardHeight) {
        this.keyboardHeight = keyboardHeight;

        // Null entries may sit in the list and are skipped here.
        for (KeyboardListener listener : listeners) {
            if (null != listener) {
                listener.onKeyboardShown(keyboardHeight);
            }
        }
    }

    private void notifyKeyboardHidden() {
        for (KeyboardListener listener : listeners) {
            if (null != listener) {
                listener.onKeyboardHidden();
            }
        }
    }

    public interface KeyboardListener {

        void onKeyboardShown(final int keyboardHeight);

        void onKeyboardHidden();
    }
}
