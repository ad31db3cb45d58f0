// Stand-in for the Google Mobile Ads SDK (not served in a usable version): the ad service is not rebuilt;
// marks an adapter class that network extras are addressed to.
package com.google.android.gms.ads.mediation

interface MediationExtrasReceiver
