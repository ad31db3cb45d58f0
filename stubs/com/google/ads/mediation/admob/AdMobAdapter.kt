// Stand-in for the AdMob mediation adapter of the Google Mobile Ads SDK (not served in a usable version):
// only the class that AdMob network extras are addressed to.
package com.google.ads.mediation.admob

import com.google.android.gms.ads.mediation.MediationExtrasReceiver

class AdMobAdapter : MediationExtrasReceiver
