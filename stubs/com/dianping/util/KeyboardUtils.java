/** Stand-in for the app framework's soft-keyboard helpers (stubs/, not the real framework). */
package com.dianping.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static SoftKeyboardController getSoftKeyboardController(View view) {
        return new SoftKeyboardController(view);
    }

    /** Controls the keyboard of one view. */
    public static class SoftKeyboardController {
        private final View view;

        SoftKeyboardController(View view) {
            this.view = view;
        }

        public void hide() {
            hideKeyboard(view);
        }
    }
}
