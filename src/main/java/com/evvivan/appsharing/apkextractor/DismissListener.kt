/*
 * A single shared click listener that closes whichever dialog was clicked, no matter which button
 * was pressed.
 */
package com.evvivan.appsharing.apkextractor

import android.content.DialogInterface

internal class DismissListener private constructor() : DialogInterface.OnClickListener {
    companion object {
        val instance = DismissListener()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
