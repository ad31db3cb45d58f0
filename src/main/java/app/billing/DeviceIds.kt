/*
 * Reads device identifiers: the advertising id upper-cased (or empty on failure), and the Android
 * id upper-cased (or null). fetchAdvertisingIdAsync runs the blocking advertising-id lookup on the
 * io scheduler and delivers the result on the main thread.
 */
package app.billing

import android.content.Context
import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Locale

object DeviceIds {

    fun fetchAdvertisingId(context: Context): String {
        return try {
            // getAdvertisingIdInfo blocks and throws on the main thread. Kotlin's argumentless
            // uppercase uses the root locale, unlike the default locale used for the Android id
            // below.
            AdvertisingIdClient.getAdvertisingIdInfo(context).id
                .orEmpty()
                .uppercase()
        } catch (e: Exception) {
            ""
        }
    }

    fun fetchAndroidId(context: Context): String? {
        return try {
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID,
            )?.uppercase(Locale.getDefault())
        } catch (e: Exception) {
            null
        }
    }

    // Emits the upper-cased advertising id on the main thread, or an empty string on failure.
    fun fetchAdvertisingIdAsync(context: Context): Flowable<String> {
        // The seed value is ignored by AdIdMapper. It only triggers the lookup, which subscribeOn
        // moves onto an io thread.
        return Flowable.just("")
            .map(AdIdMapper(context))
            .subscribeOn(Schedulers.io())
            .onErrorReturn(ErrorToEmpty)
            .observeOn(AndroidSchedulers.mainThread())
    }

    private class AdIdMapper(private val context: Context) : Function<String, String> {
        override fun apply(t: String): String = fetchAdvertisingId(context)
    }

    private object ErrorToEmpty : Function<Throwable, String> {
        override fun apply(t: Throwable) = ""
    }
}
