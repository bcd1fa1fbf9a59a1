/*
 * Builds AdMob views from ad-unit constants kept in a companion object, so every call is static
 * and needs no instance. initialize hands the app id to MobileAds. The two banner builders return
 * identically configured AdViews that stay hidden until a load succeeds. The interstitial builder
 * sets only its unit id. No method here calls loadAd, so whoever holds a returned view decides
 * when it is requested.
 */
package com.ab.videoplayer.ad

import android.content.Context
import android.util.Log
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

class AdManager {


    companion object {


        private const val appId="YOUR_ADMOB_APP_ID"

        private const val interstitialInitialAd="YOUR_INTERSTITIAL_AD_UNIT_ID"


        private const val bannerAd="YOUR_BANNER_AD_UNIT_ID"

        /**
         * Passes the fixed appId to MobileAds; run it before any view built here requests an ad.
         */
        fun initialize(context: Context){
            MobileAds.initialize(context,appId)
        }

        /**
         * Returns a banner of full width and 60 dp that starts hidden and becomes visible only
         * after an ad loads. The AdRequest built here is local and never applied, so no request
         * is made inside this method.
         */
        fun getBannerAd(context: Context): AdView{
            return AdView(context).apply {
                val adSize= AdSize(AdSize.FULL_WIDTH,60)
                this.adSize=adSize
                this.adUnitId=bannerAd
                this.visibility= View.GONE
                val adRequest = AdRequest.Builder().build()
                this.adListener = object : AdListener(){
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        this@apply.visibility= View.VISIBLE
                    }

                    override fun onAdFailedToLoad(errorCode: Int) {
                        Log.e("TAG",errorCode.toString())
                        super.onAdFailedToLoad(errorCode)
                    }
                }
            }
        }
        /**
         * Gives the same unit id, 60 dp full-width size and show-on-load listener as getBannerAd,
         * and a new AdView on each call.
         */
        fun getFolderBannerAd(context: Context): AdView{
            return AdView(context).apply {
                val adSize= AdSize(AdSize.FULL_WIDTH,60)
                this.adSize=adSize
                this.adUnitId=bannerAd
                this.visibility= View.GONE
                val adRequest = AdRequest.Builder().build()
                this.adListener = object : AdListener(){
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        this@apply.visibility= View.VISIBLE
                    }

                    // A failed load only logs the error code under the tag TAG, so the banner
                    // stays GONE and takes no space.
                    override fun onAdFailedToLoad(errorCode: Int) {
                        Log.e("TAG",errorCode.toString())
                        super.onAdFailedToLoad(errorCode)
                    }
                }
            }
        }


        /**
         * Sets no listener and no size, only the interstitial unit id.
         */
        fun getInterstitialAd(context: Context): InterstitialAd {
            return InterstitialAd(context).apply {
                this.adUnitId=interstitialInitialAd
                val adRequest = AdRequest.Builder().build()
            }
        }
    }

}
