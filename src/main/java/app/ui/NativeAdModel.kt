/*
 * Epoxy model base that fills a TemplateView with a native ad. Binding hides the container for
 * legacy purchasers, shows an ad already held by the model, or otherwise asks adsManager to load
 * one, stores it on success and logs clicks and impressions. The two managers are excluded from
 * hashing so they do not affect Epoxy's model comparison.
 */
package app.ui

import android.view.View
import android.widget.ProgressBar
import app.billing.hasLegacyPurchase
import app.zennoto.trackEvent
import app.remoteconfig.Analytics
import app.tracking.BillingViewModel
import app.tracking.SettingsRepository
import app.utils.setGone
import app.utils.setVisible
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.game.boy.utils.custom_native_ad.TemplateView
import com.google.android.gms.ads.nativead.NativeAd

abstract class NativeAdModel<VH : EpoxyHolder?>: EpoxyModelWithHolder<VH>() {
  /**
   * Must be set before bindNativeAd takes the load path, or accessing it throws.
   */
  @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash)
  lateinit var adsManager: SettingsRepository
  @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash)
  var billingClientManager: BillingViewModel? = null
  /**
   * Not an Epoxy attribute, so it lives on this model instance and is reused by later binds.
   */
  var nativeAd : NativeAd? = null
  
  fun bindNativeAd(tvAd: TemplateView, pbAd: ProgressBar?, clAd: View?) {
    
    // Users with a legacy purchase get no ads
    if (billingClientManager?.hasLegacyPurchase() == true) {
      clAd?.setGone()
      return
    }
    
    // A held ad is shown directly, so rebinding does not trigger another load.
    if (this.nativeAd != null) {
      pbAd?.setGone()
      tvAd.setVisible()
      nativeAd?.let { tvAd.setNativeAd(it) }
    } else {
      // The progress bar stays as it is until one of the callbacks runs.
      adsManager.loadNativeAd(
          adUnit = "gba.game.emulator.metaverse",
          adEventListener = object : SettingsRepository.AdEventListener {
            
            override fun onClick() {
              super.onClick()
              trackEvent(Analytics.nativeAdClick)
            }
            
            override fun onImpression() {
              super.onImpression()
              trackEvent(Analytics.nativeAdImpr)
            }
          },
          nativeAdCallback = object : SettingsRepository.NativeAdCallback {
            // On failure only the ad view and progress bar are hidden; the container clAd stays
            // visible.
            override fun onAdFailed(exception: Exception) {
              pbAd?.setGone()
              tvAd.setGone()
            }
            
            override fun onAdLoaded(nativeAd: NativeAd) {
              pbAd?.setGone()
              tvAd.setVisible()
              
              // Stored before display so later binds take the held-ad branch; the views updated
              // here are the ones passed to this bind.
              this@NativeAdModel.nativeAd = nativeAd
              this@NativeAdModel.nativeAd?.let { tvAd.setNativeAd(it) }
            }
          },
      )
    }
  }
}
