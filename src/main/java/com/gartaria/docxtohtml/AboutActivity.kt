/*
 * Shows the about screen with the build's version name, and on every resume reveals the upgrade
 * entry and ad settings, or the upgrade badge, according to the shared advertising and billing
 * flags on AdsActivity.
 */
package com.gartaria.docxtohtml

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.rmtheis.shared.AdmobAdsActivity
import com.rmtheis.shared.AdsActivity

class AboutActivity : AdmobAdsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)

        val versionTextView = findViewById<TextView>(R.id.versionTextView)
        versionTextView.text = BuildConfig.VERSION_NAME
    }

    override fun onResume() {
        super.onResume()

        // The explicit comparisons with true and false mean a null flag matches neither branch,
        // leaving the views as they are; this method only makes views visible and never hides them
        // again.
        if (AdsActivity.mIsAdvertisingDisabled == false && AdsActivity.mIsBillingAvailable == true) {
            // Display upgrade entry
            val removeAdsView: View = findViewById(R.id.remove_ads)
            removeAdsView.visibility = View.VISIBLE

            // Display ad choices if ad consent form is available
            if (isConsentFormAvailable) {
                val adSettingsView = findViewById<View>(R.id.adSettingsView)
                adSettingsView.visibility = View.VISIBLE
            }
        } else if (AdsActivity.mIsAdvertisingDisabled == true && AdsActivity.mIsBillingAvailable == true) { // if ads have been removed, display badge
            val upgradeBadgeTextView = findViewById<TextView>(R.id.upgradeBadgeTextView)
            upgradeBadgeTextView.visibility = View.VISIBLE
        }
    }
}
