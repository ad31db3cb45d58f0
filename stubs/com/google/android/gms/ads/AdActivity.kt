// Stand-in for the Google Mobile Ads SDK (not served in a usable version): the ad service is not rebuilt;
// the screen full-screen ads would run in; the stand-in never opens it.
package com.google.android.gms.ads

import android.app.Activity

class AdActivity : Activity()
