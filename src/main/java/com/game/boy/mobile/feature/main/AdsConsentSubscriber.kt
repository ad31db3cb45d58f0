/*
 * Rx consumer that marks ads consent as granted whenever any value arrives; the value itself is
 * ignored.
 */
package com.game.boy.mobile.feature.main

import com.game.boy.App
import io.reactivex.rxjava3.functions.Consumer

internal class AdsConsentSubscriber<T : Any> : Consumer<T> {
    override fun accept(value: T) {
        App.setAdsConsent(true)
    }
}
