package com.gartaria.docxtohtml

import android.view.View
import android.widget.TextView
import com.rmtheis.shared.AdsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    @After
    fun restoreBillingStandIn() {
        AdsActivity.mIsAdvertisingDisabled = false
        AdsActivity.mIsBillingAvailable = true
    }

    @Test
    fun showsVersion() {
        assertEquals("1.4.1", openAbout().findViewById<TextView>(R.id.versionTextView).text.toString())
    }

    @Test
    fun unpaidShowsUpgradeEntryOnly() {
        val about = openAbout()
        assertEquals(View.VISIBLE, about.findViewById<View>(R.id.remove_ads).visibility)
        assertEquals(View.GONE, about.findViewById<View>(R.id.upgradeBadgeTextView).visibility)
        assertEquals(View.GONE, about.findViewById<View>(R.id.adSettingsView).visibility)
    }

    @Test
    fun paidShowsBadgeOnly() {
        AdsActivity.mIsAdvertisingDisabled = true
        val about = openAbout()
        assertEquals(View.VISIBLE, about.findViewById<View>(R.id.upgradeBadgeTextView).visibility)
        assertEquals(View.GONE, about.findViewById<View>(R.id.remove_ads).visibility)
    }

    @Test
    fun billingUnavailableShowsNeither() {
        AdsActivity.mIsBillingAvailable = false
        val about = openAbout()
        assertEquals(View.GONE, about.findViewById<View>(R.id.remove_ads).visibility)
        assertEquals(View.GONE, about.findViewById<View>(R.id.upgradeBadgeTextView).visibility)
    }

    /** Opens the About screen from the main screen's options menu. */
    private fun openAbout(): AboutActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val menu = RoboMenu(main)
        main.onCreateOptionsMenu(menu)
        main.onOptionsItemSelected(menu.findItem(R.id.menu_item_about))
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
    }
}
