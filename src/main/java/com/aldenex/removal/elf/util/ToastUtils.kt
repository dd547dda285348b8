/*
 * Shows a short toast through the application context, so no Activity is needed.
 */
package com.aldenex.removal.elf.util

import android.widget.Toast
import com.aldenex.removal.elf.App

object ToastUtils {

    fun show(msg: String) {
        Toast.makeText(App.getContext(), msg, Toast.LENGTH_SHORT).show()
    }

}
