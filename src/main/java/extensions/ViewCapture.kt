package extensions

import android.graphics.Bitmap
import android.view.View
import android.view.Window
import app.ads.captureBitmap

/**
 * Captures this view into a bitmap, as captureBitmap does.
 */
fun View.captureViewBitmap(window: Window, callback: (Bitmap) -> Unit) = captureBitmap(this, window, callback)
