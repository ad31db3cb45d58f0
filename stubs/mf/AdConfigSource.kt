// Stand-in for the Amazon Publisher Services (APS) mediation setup for AdMob (the APS SDK and its AdMob
// adapter are not served): APS is never started, so no ad request carries APS extras and every request
// falls back to plain AdMob.
package mf

import android.app.Application
import android.os.Bundle
import com.google.android.gms.ads.mediation.MediationExtrasReceiver
import nf.AwsAdsConfig

class AdConfigSource {

    fun initAds(application: Application, config: AwsAdsConfig, enabled: Boolean) {}

    fun interExtras(): Pair<Class<out MediationExtrasReceiver>, Bundle>? = null

    fun rewardExtras(): Pair<Class<out MediationExtrasReceiver>, Bundle>? = null

    fun bannerExtras(): Pair<Class<out MediationExtrasReceiver>, Bundle>? = null
}
