package com.android.apps.extensions

import com.google.android.gms.ads.b
import com.google.android.gms.ads.d_2
import com.google.android.gms.ads.i

import f.b.q.a

/**
 * AdMob Extensions
 */

fun createAdRequest(): d_2 {
    val builder = d_2.a()
    builder.b("B3EEABB8EE11C2BE770B684D95219ECB")
    builder.b("327316B94BC45C8DEE42E6EB61AD164E")

    return builder.a()
}

fun i.rxLoadBehaviour(adUnitId: String, showAfterLoad: Boolean = false): a<Any> {
    val pSubject: a<Any> = a.e()

    this.a(adUnitId)

    // A close emits one value and then calls c(). A load failure passes an IllegalAccessException
    // to the same pSubject.a call and never calls c().
    this.a(object : b() {
        override fun onAdClosed() {
            super.onAdClosed()

            pSubject.a(Any())
            pSubject.c()
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            super.onAdFailedToLoad(errorCode)
            pSubject.a(IllegalAccessException("Ad failed to load: $errorCode"))
        }

        override fun onAdLoaded() {
            super.onAdLoaded()
            // When showAfterLoad is false, nothing here calls b(), so the caller has to do it.
            if (showAfterLoad)
                this@rxLoadBehaviour.b()
        }
    })

    this.a(createAdRequest())

    return pSubject
}
