/*
 * Picks which store or paywall activity to start for a DsCondition by checking DsFeatureFlags
 * first and then the second element of an ExperimentConfig version pair. Each launcher passes the
 * condition's name, lower-cased, as the source tag to the chosen activity, along with extraInfo
 * and fromScreen. Wherever the remove-ads flag is checked, it takes priority over the experiment
 * variant. launchZennoTo also keeps a counter in KeyValueStorage so that the remove-ads store
 * appears on alternate calls. Other helpers choose an onboarding screen, navigate between
 * fragments while only logging failures, and send tracking events.
 */
package app.zennoto

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController

import com.game.boy.mobile.ds.ZennoToActivity
import com.game.boy.mobile.ds.DsAtLaunchRemoveAdsActivity
import com.game.boy.mobile.ds.DsAtLaunchV3Activity
import com.game.boy.mobile.ds.ds_at_launch_v4.DsAtLaunchV4Activity
import com.game.boy.mobile.ds.ds_at_launch_v5.DsAtLaunchV5Activity
import com.game.boy.mobile.ds.ds_unlock_save_sync.DsSaveSyncActivity
import com.game.boy.mobile.feature.ob.ob1.OnBoardActivity
import com.game.boy.mobile.feature.ob.ob1.ds.ZennoToObActivity
import com.game.boy.mobile.feature.ob.ob2.ds.ZennoToOb2Activity
import com.game.boy.mobile.feature.ob.ob3.OnBoardingV3Activity
import com.game.boy.mobile.feature.ob.ob3.ds.DsObV3Activity
import com.game.boy.mobile.store.StoreActivity
import app.tracking.TrackingEvent
import app.tracking.logEvent

import java.util.HashMap

import logging.ChatLog

import storage.KeyValueStorage

import app.remoteconfig.DsCondition
import app.remoteconfig.DsFeatureFlags
import app.remoteconfig.ExperimentConfig

import app.utils.FromScreen

/**
 * Always starts with isAtLaunch and isAutoShow true and isNewTask false, and takes no purchase
 * callback, so callers cannot learn of a purchase through this path.
 */
fun launchDsAtLaunch(
    context: Context?,
    dsCondition: DsCondition,
    extraInfo: HashMap<String, String> = HashMap(),
    fromScreen: FromScreen? = null
) {
    // When this flag is on, the experiment variant is never read.
    if (DsFeatureFlags.isRemoveAdsEnabled()) {
        DsAtLaunchRemoveAdsActivity.start(
            context,
            isAtLaunch = true,
            isAutoShow = true,
            dsCondition.name.lowercase(),
            extraInfo,
            isNewTask = false,
            fromScreen = fromScreen
        )
    } else {
        // Variants other than 3, 4 or 5 open ZennoToObActivity rather than
        // ZennoToActivity, unlike in launchZennoTo.
        val variant = ExperimentConfig.dsAtLaunchVersion.second
        if (variant == 3) {
            DsAtLaunchV3Activity.start(
                context,
                isAtLaunch = true,
                isAutoShow = true,
                dsCondition.name.lowercase(),
                extraInfo,
                isNewTask = false,
                fromScreen = fromScreen
            )
        } else if (variant == 4) {
            DsAtLaunchV4Activity.launch(
                context,
                isAtLaunch = true,
                isAutoShow = true,
                dsCondition.name.lowercase(),
                extraInfo,
                isNewTask = false,
                fromScreen = fromScreen
            )
        } else if (variant == 5) {
            // V5 calls its new-task parameter shouldStartNewTask, but it gets the same false as
            // the isNewTask of the other variants.
            DsAtLaunchV5Activity.start(
                context,
                isAtLaunch = true,
                isAutoShow = true,
                dsCondition.name.lowercase(),
                extraInfo,
                shouldStartNewTask = false,
                fromScreen = fromScreen
            )
        } else {
            ZennoToObActivity.start(
                context,
                isAtLaunch = true,
                isAutoShow = true,
                dsCondition.name.lowercase(),
                extraInfo,
                isNewTask = false,
                fromScreen = fromScreen
            )
        }
    }
}

/**
 * Checks neither the remove-ads flag nor any experiment variant, so ZennoToOb2Activity opens on
 * every call.
 */
fun launchDsOb2(
    context: Context?,
    dsCondition: DsCondition,
    extraInfo: HashMap<String, String> = HashMap(),
    fromScreen: FromScreen? = null,
) {
    ZennoToOb2Activity.launch(
        context,
        isAtLaunch = true,
        isAutoShow = true,
        dsCondition.name.lowercase(),
        extraInfo,
        isNewTask = false,
        fromScreen = fromScreen
    )
}

fun launchDsObV3(
    context: Context?,
    dsCondition: DsCondition,
    extraInfo: HashMap<String, String> = HashMap(),
    fromScreen: FromScreen? = null,
) {
    if (DsFeatureFlags.isRemoveAdsEnabled()) {
        DsAtLaunchRemoveAdsActivity.start(
            context,
            isAtLaunch = true,
            isAutoShow = true,
            dsCondition.name.lowercase(),
            extraInfo,
            isNewTask = false,
            fromScreen = fromScreen
        )
    } else {
        // This branch passes isAtLaunch false, while the remove-ads branch above passes true for
        // the same call.
        DsObV3Activity.start(
            context,
            isAtLaunch = false,
            isAutoShow = true,
            dsCondition.name.lowercase(),
            extraInfo,
            isNewTask = false,
            fromScreen = fromScreen
        )
    }
}


/**
 * Uses the hosting activity as the context; requireActivity throws IllegalStateException when the
 * fragment is not attached, so call this only while it is attached.
 */
fun Fragment.openStoreFromFragment(
    dsCondition: DsCondition,
    extraInfo: HashMap<String, String> = HashMap(),
    fromScreen: FromScreen? = null,
) {
    StoreActivity.launch(
        requireActivity(),
        isAtLaunch = true,
        isAutoShow = true,
        dsCondition.name.lowercase(),
        extraInfo,
        isNewTask = false,
        fromScreen = fromScreen
    )
}

fun Context.openOnBoarding() {
    val onBoardingVariant = ExperimentConfig.obVersion.second
    // Only 3 and 32 pick the V3 onboarding; any other value, such as 2 or 31, opens
    // OnBoardActivity.
    if (onBoardingVariant == 32 || onBoardingVariant == 3) {
        startActivity(Intent(this, OnBoardingV3Activity::class.java))
    } else {
        startActivity(Intent(this, OnBoardActivity::class.java))
    }
}

/**
 * Unlike the at-launch helpers, the caller sets isAtLaunch, isAutoShow and isNewTask. The
 * remove-ads path needs both the flag and a storage; with the flag on but iStorage null, the
 * variant branches below run instead.
 */
fun launchZennoTo(
    context: Context?,
    isAtLaunch: Boolean,
    isAutoShow: Boolean,
    dsCondition: DsCondition,
    extraInfo: HashMap<String, String> = HashMap(),
    isNewTask: Boolean? = false,
    fromScreen: FromScreen? = null,
    iStorage: KeyValueStorage? = null,
    purchasedCallBack: () -> Unit = {}
) {
    if (DsFeatureFlags.isRemoveAdsEnabled() && iStorage != null) {
        // The remove-ads store is shown on every other call.
        val count = iStorage.getInt("PREF_DS_REMOVE_ADS_COUNT", 2)
        // The write comes before the parity check, so calls that show nothing still advance the
        // count.
        iStorage.putInt("PREF_DS_REMOVE_ADS_COUNT", count + 1)
        // On an odd count this function launches nothing and never invokes purchasedCallBack.
        if (count % 2 == 0) {
            DsAtLaunchRemoveAdsActivity.start(
                context,
                isAtLaunch,
                isAutoShow,
                dsCondition.name.lowercase(),
                extraInfo,
                isNewTask,
                fromScreen,
                purchasedCallBack
            )
        }
    } else {
        // Only the second element of the variant pair is read. Any value other than 3, 4 or 5
        // falls through to ZennoToActivity.
        val variant = ExperimentConfig.dsAtLaunchVersion.second
        if (variant == 3) {
            DsAtLaunchV3Activity.start(
                context,
                isAtLaunch,
                isAutoShow,
                dsCondition.name.lowercase(),
                extraInfo,
                isNewTask,
                fromScreen,
                purchasedCallBack
            )
        } else if (variant == 4) {
            DsAtLaunchV4Activity.launch(
                context,
                isAtLaunch,
                isAutoShow,
                dsCondition.name.lowercase(),
                extraInfo,
                isNewTask,
                fromScreen,
                purchasedCallBack
            )
        } else if (variant == 5) {
            // purchasedCallBack is not passed to V5, unlike the other three branches.
            DsAtLaunchV5Activity.start(
                context,
                isAtLaunch,
                isAutoShow,
                dsCondition.name.lowercase(),
                extraInfo,
                isNewTask,
                fromScreen
            )
        } else {
            ZennoToActivity.launch(
                context,
                isAtLaunch,
                isAutoShow,
                dsCondition.name.lowercase(),
                extraInfo,
                isNewTask,
                fromScreen,
                purchasedCallBack
            )
        }
    }
}

/**
 * Opens the store from a lock screen over the game; isDs opens it as the store at launch. When the
 * user comes back from the store, isBackToTimer runs backToScreen, which by default closes this
 * screen, so the game and its timer go on.
 */
fun FragmentActivity.launchZennoTo(
    isDs: Boolean,
    isBackToTimer: Boolean,
    dsCondition: DsCondition,
    fromScreen: FromScreen? = null,
    backToScreen: () -> Unit = { finish() }
) {
    // isDs fills both isAtLaunch and isAutoShow. No iStorage is passed, so even with the
    // remove-ads flag on, this call takes the experiment-variant branches.
    launchZennoTo(this, isDs, isDs, dsCondition, fromScreen = fromScreen)
    // startActivity does not pause this activity synchronously, so the observer is in place before
    // the ON_PAUSE it waits for.
    lifecycle.addObserver(object : LifecycleEventObserver {
        // Adding the observer replays the events up to RESUMED; only a resume after a pause is
        // the return.
        private var left = false

        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            // The pause is recorded before the resume check, so the first ON_RESUME that follows
            // an ON_PAUSE counts as the return.
            if (event == Lifecycle.Event.ON_PAUSE) left = true
            if (event != Lifecycle.Event.ON_RESUME || !left) return
            // The observer is removed on the first return, so backToScreen runs at most once per
            // call even if the user leaves and comes back again.
            lifecycle.removeObserver(this)
            // With isBackToTimer false, the observer is still removed and nothing else happens;
            // isFinishing keeps the default finish() from running on an activity that is already
            // closing.
            if (isBackToTimer && !isFinishing) backToScreen()
        }
    })
}

/**
 * By default, both forward navigation and back-pop use fade-in and fade-out animations.
 */
fun Fragment.navigateSafely(
    destinationId: Int,
    args: Bundle? = null,
    option: NavOptions = NavOptions.Builder()
        .setEnterAnim(android.R.anim.fade_in)
        .setExitAnim(android.R.anim.fade_out)
        .setPopEnterAnim(android.R.anim.fade_in)
        .setPopExitAnim(android.R.anim.fade_out)
        .build(),
) {
    // findNavController throws IllegalStateException when no NavController is found, and navigate
    // throws IllegalArgumentException for a destination unknown from the current one. Both are
    // caught, so a failed navigation is only logged and the screen stays as it is.
    try {
        val navController = findNavController()
        navController.navigate(destinationId, args, option)
    } catch (e: Exception) {
        ChatLog.d(e)
    }
}

fun launchDsSaveSync(
    context: Context?,
    dsCondition: DsCondition,
    extraInfo: HashMap<String, String> = HashMap(),
    fromScreen: FromScreen? = null,
    purchasedCallBack: () -> Unit = {}
) {
    // The three positional false values sit where the other launchers pass isAtLaunch, isAutoShow
    // and isNewTask.
    DsSaveSyncActivity.launch(
        context,
        false,
        false,
        dsCondition.name.lowercase(),
        extraInfo,
        false,
        fromScreen,
        purchasedCallBack
    )
}

/**
 * Sends the event with an empty parameter map.
 */
fun trackEvent(eventType: String) {
    logEvent(
        TrackingEvent(
            eventType, emptyMap()
        )
    )
}

fun trackEventWithParams(eventType: String, eventParam: Map<String, String>) {
    // eventParam goes to TrackingEvent as given, so an empty map produces the same event as
    // trackEvent.
    logEvent(
        TrackingEvent(
            eventType, eventParam
        )
    )
}
