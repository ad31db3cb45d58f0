// Stand-in for the User Messaging Platform consent SDK (not served): consent information is up to date,
// the stand-in never reports a form error.
package com.google.android.ump

class FormError(val errorCode: Int, val message: String)
