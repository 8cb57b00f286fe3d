package com.android.apps.extensions

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

import io.reactivex.subjects.PublishSubject

/**
 * AdMob Extensions
 */

fun createAdRequest(): AdRequest {
    val builder = AdRequest.Builder()
    builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
    builder.addTestDevice("327316B94BC45C8DEE42E6EB61AD164E")

    return builder.build()
}

fun InterstitialAd.rxLoadBehaviour(adUnitId: String, showAfterLoad: Boolean = false): PublishSubject<Any> {
    val subject: PublishSubject<Any> = PublishSubject.create()

    this.adUnitId = adUnitId

    // A close emits one value and then completes. A load failure passes an IllegalAccessException
    // to the same onNext call and never completes.
    this.adListener = object : AdListener() {
        override fun onAdClosed() {
            super.onAdClosed()

            subject.onNext(Any())
            subject.onComplete()
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            super.onAdFailedToLoad(errorCode)
            subject.onNext(IllegalAccessException("Ad failed to load: $errorCode"))
        }

        override fun onAdLoaded() {
            super.onAdLoaded()
            // When showAfterLoad is false, nothing here calls show(), so the caller has to do it.
            if (showAfterLoad)
                this@rxLoadBehaviour.show()
        }
    }

    this.loadAd(createAdRequest())

    return subject
}
