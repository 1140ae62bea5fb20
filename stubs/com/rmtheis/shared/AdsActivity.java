// Stand-in for the maker's ads and billing library, which no registry serves and which is not
// rebuilt here: it shows no ads, makes no purchase and answers unpaid (ads still on).
package com.rmtheis.shared;

import androidx.appcompat.app.AppCompatActivity;

public class AdsActivity extends AppCompatActivity {
    public static boolean mIsAdvertisingDisabled = false;
    public static boolean mIsBillingAvailable = true;

    /** No ad consent form here. */
    public boolean isConsentFormAvailable() {
        return false;
    }
}
