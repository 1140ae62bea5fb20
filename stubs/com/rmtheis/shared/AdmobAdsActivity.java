// Stand-in for the maker's AdMob activity, which is not rebuilt here: it loads no ad into the
// view that getAdViewResourceId() names.
package com.rmtheis.shared;

public class AdmobAdsActivity extends AdsActivity {
    public int getAdViewResourceId() {
        return 0;
    }
}
