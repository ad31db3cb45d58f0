package app.common

/**
 * The Adjust app secret: its id and the four parts of the secret, as Adjust's setAppSecret takes
 * them.
 */
class SdkSignature(val secretId: Long, val info1: Long, val info2: Long, val info3: Long, val info4: Long)
