/*
 * Android UI helpers. They load drawables through Glide with memory and disk caching turned off,
 * and build spannable descriptions that put a bold pro label on a ProBadgeSpan between padding
 * spaces. They check pro status from BillingViewModel purchases, collect a Flow tied to a
 * lifecycle, run the in-app review and capture a view as a bitmap. isProUser builds on
 * hasLifetimePurchase, while the other functions stand alone. Callbacks such as onLoadSuccess,
 * complete and bitmapCallback may run later from a library listener, so callers should not expect
 * them to have run when the function returns.
 */
package app.ads

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.PixelCopy
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import app.remoteconfig.DsFeatureFlags
import app.tracking.BillingViewModel

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.gson.Gson

import gba.game.emulator.metaverse.R

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Glide preloads the drawable at a half-size thumbnail first. preload() has no view target, so the
 * listener is the only place the background gets assigned before onLoadSuccess runs.
 */
fun View.loadBackground(
    drawable: Drawable?,
    onLoadSuccess: () -> Unit = NoOpActionView
) {
    Glide.with(context)
        .load(drawable)
        .thumbnail(0.5f)
        .skipMemoryCache(true)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?, model: Any?,
                target: Target<Drawable>, isFirstResource: Boolean
            ): Boolean {
                // Returning false leaves failure handling to Glide; the background is left
                // unchanged and onLoadSuccess is not called.
                return false
            }

            override fun onResourceReady(
                resource: Drawable, model: Any,
                target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean
            ): Boolean {
                this@loadBackground.background = resource
                onLoadSuccess()
                return false
            }

        })
        .preload()
}

/**
 * Uses the same uncached Glide request as loadBackground, but Glide shows the result in this
 * ImageView itself, and the listener only signals success.
 */
fun ImageView.loadImage(
    drawable: Drawable?,
    onLoadSuccess: () -> Unit = NoOpActionImageView
) {
    Glide.with(context)
        .load(drawable)
        .thumbnail(0.5f)
        .skipMemoryCache(true)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?, model: Any?,
                target: Target<Drawable>, isFirstResource: Boolean
            ): Boolean {
                return false
            }

            override fun onResourceReady(
                resource: Drawable, model: Any,
                target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean
            ): Boolean {
                // This runs before the drawable is shown, because returning false hands display
                // back to the view target after this callback.
                onLoadSuccess()
                return false
            }

        })
        .into(this)
}

/**
 * These are default callbacks, so callers can leave out onLoadSuccess.
 */
private val NoOpActionImageView: () -> Unit = {}
private val NoOpActionView: () -> Unit = {}

/**
 * The underline starts at character 49, so the first string must be at least 49 characters long,
 * or setSpan throws. Only the pro label is bold and badged, and the whole last string is
 * underlined.
 */
fun lockTimeToPlayDescription(context: Context): SpannableStringBuilder {
    val builder = SpannableStringBuilder()
    val first = SpannableString(context.getString(R.string.lock_time_to_play_description_first))
    first.setSpan(UnderlineSpan(), 49, first.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    builder.append(first)
    // ProBadgeSpan reports the text's width and paints 10px past each side, so these spaces leave room
    // for the badge.
    builder.append(" ")
    builder.append(" ")
    val pro = SpannableString(context.getString(R.string.pro))
    pro.setSpan(StyleSpan(Typeface.BOLD), 0, pro.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
    // The badge replaces the label's normal drawing: it paints a rounded background in the given
    // colour, then the text in white.
    pro.setSpan(ProBadgeSpan(Color.BLACK), 0, pro.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
    builder.append(pro)
    builder.append(" ")
    builder.append(" ")
    val last = SpannableString(context.getString(R.string.lock_time_to_play_description_last))
    last.setSpan(UnderlineSpan(), 0, last.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    builder.append(last)
    return builder
}

/**
 * With the lifetime-only flag on, only a lifetime purchase counts. Otherwise the user is pro with
 * an active subscription, or when the first listed purchase has a purchaseTime at or before the
 * cutoff. A null or empty purchase list gives false.
 */
fun BillingViewModel.isProUser(): Boolean {
    return if (DsFeatureFlags.isLifetimeOnly()) {
        hasLifetimePurchase()
    } else {
        // A first purchase made at or before this cutoff time also counts
        isSubscribed() || (purchases.value?.firstOrNull()?.let { it.purchaseTime <= 1676307540000L } ?: false)
    }
}

/**
 * A disabled view is dimmed to half opacity, and enabling it restores full opacity.
 */
fun View.setEnabledWithAlpha(enabled: Boolean) {
    isEnabled = enabled
    alpha = if (enabled) 1.0f else 0.5f
}

/**
 * Returns true at the first purchase that has any product id containing "lifetime4" as a
 * substring, and false for a null list.
 */
fun BillingViewModel.hasLifetimePurchase(): Boolean {
    val list = purchases.value ?: return false
    for (purchase in list) {
        if (purchase.products.any { it.contains("lifetime4") }) {
            return true
        }
    }
    return false
}

/**
 * Collection starts once the owner reaches CREATED and is cancelled when it falls below that
 * state. The returned Job can stop it sooner.
 */
fun <T> Flow<T>.launchWhenCreated(
    lifecycleOwner: LifecycleOwner,
    block: suspend (T) -> Unit
): Job = lifecycleOwner.lifecycleScope.launch {
    lifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
        // An exception from the flow or from block is printed and swallowed, which ends collection
        // for that run without crashing.
        try {
            this@launchWhenCreated.collect { block(it) }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

/**
 * Same layout as lockTimeToPlayDescription, but with no underlines and with the badge coloured
 * red_main instead of black.
 */
fun lockTimeTimeOutDescription(context: Context): SpannableStringBuilder {
    val builder = SpannableStringBuilder()
    builder.append(context.getString(R.string.lock_time_time_out_description1))
    builder.append(" ")
    builder.append(" ")
    val pro = SpannableString(context.getString(R.string.pro))
    pro.setSpan(StyleSpan(Typeface.BOLD), 0, pro.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
    pro.setSpan(ProBadgeSpan(context.getColor(R.color.red_main)), 0, pro.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
    builder.append(pro)
    builder.append(" ")
    builder.append(" ")
    builder.append(context.getString(R.string.lock_time_time_out_description2))
    return builder
}

fun TextView.oneLineText() {
    // Posting waits until the view is laid out, so width and lineCount are valid.
    post {
        // Shrink the text by 2sp at a time until it fits on a single line
        var isOneLine = lineCount <= 1
        while (!isOneLine) {
            // textSize is in pixels, and dividing by density turns it into sp before 2 is taken
            // off: 48px at density 3 is 16, which is set as 14sp.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize / resources.displayMetrics.density - 2)
            // The new size drops the text layout, so it is measured again before lineCount is read.
            measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            isOneLine = lineCount <= 1
        }
    }
}

/**
 * If the review-info request fails, complete runs at once. Otherwise the review flow is launched
 * and complete runs on its success or failure. The receiver must be an Activity, or the cast
 * throws.
 */
fun Context.ratingInApp(complete: () -> Unit) {
    val manager = ReviewManagerFactory.create(this)
    val request = manager.requestReviewFlow()
    request.addOnCompleteListener { task ->
        if (task.isSuccessful) {
            val reviewInfo = task.result
            val flow = manager.launchReviewFlow(this as Activity, reviewInfo)
            flow.addOnSuccessListener { complete() }
            flow.addOnFailureListener { complete() }
        } else {
            complete()
        }
    }
}

/**
 * On API 26+ with a hardware-accelerated window, PixelCopy copies the on-screen pixels. Otherwise
 * the view is drawn into an RGB_565 bitmap, which has no alpha.
 */
fun captureBitmap(view: View, window: Window, bitmapCallback: (Bitmap) -> Unit) {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && window.decorView.isHardwareAccelerated) {
            // A zero width or height, for example before layout, makes createBitmap throw
            // IllegalArgumentException; the catch below handles it and no callback is made.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val location = IntArray(2)
            // The source rectangle comes from window coordinates: a 200x100 view at (40, 300) is
            // copied from Rect(40, 300, 240, 400).
            view.getLocationInWindow(location)
            PixelCopy.request(
                window,
                Rect(location[0], location[1], location[0] + view.width, location[1] + view.height),
                bitmap,
                { copyResult ->
                    if (copyResult == PixelCopy.SUCCESS) {
                        // This is delivered on the main thread, and only when the copy succeeds; a
                        // failed copy never calls back.
                        bitmapCallback(bitmap)
                    }
                },
                Handler(Looper.getMainLooper())
            )
        } else {
            val bitmap = Bitmap.createBitmap(
                view.width, view.height, Bitmap.Config.RGB_565
            )
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            // Detaches the bitmap from the canvas before handing it to the callback.
            canvas.setBitmap(null)
            bitmapCallback(bitmap)
        }
    } catch (e: IllegalArgumentException) {
        // Any failure is printed and swallowed, and bitmapCallback is not called.
        e.printStackTrace()
    } catch (e: NullPointerException) {
        e.printStackTrace()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Serialises the receiver with a new Gson instance on each call.
 */
fun Any.toJson(): String = Gson().toJson(this)
