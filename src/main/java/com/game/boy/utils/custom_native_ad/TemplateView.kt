package com.game.boy.utils.custom_native_ad

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAd

/**
 * Holds the native ad shown in a list slot.
 */
class TemplateView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Readable from outside but set only through setNativeAd; null until an ad is given.
     */
    var nativeAd: NativeAd? = null
        private set

    /**
     * The ad is only stored; nothing here draws it.
     */
    fun setNativeAd(nativeAd: NativeAd) {
        this.nativeAd = nativeAd
    }
}
