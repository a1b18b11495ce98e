/*
 * Builds the undecorated, non-cancelable spinner dialog that doRegister shows while the
 * registration request runs; the caller shows and dismisses it.
 */
package com.cyderel.smalloffice.gui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.ProgressBar

class ProgressDialog {

    companion object {
        fun progressDialog(ctx: Context): Dialog {
            val dialog = Dialog(ctx)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(ProgressBar(ctx))
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setCancelable(false)
            return dialog
        }
    }
}
