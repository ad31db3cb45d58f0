/*
 * Encrypts a chosen signature string the way the handler expects and feeds it to
 * SignatureUpdateHandler as the remote security list. It then reads the popup event the
 * application publishes. The test uses a value that differs from the app's signature, so the
 * mismatch path posts the remote popup action.
 */
package app.security

import android.os.Looper
import android.util.Base64
import app.base.BaseApplication
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.stopApp
import org.robolectric.Shadows.shadowOf
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The signature check: an app whose signing hash is not in the remote list -> the remote action is posted. */
@RunWith(RobolectricTestRunner::class)
class SignatureUpdateHandlerTest {

    @After
    fun tearDown() = stopApp()

    private val app = BaseApplication.getInstance()
    private val key = "0123456789abcdef-test-key-fedcba9876543210"

    /**
     * AES/CBC with PKCS7 padding: the first 16 characters of key are the AES key and the last 16
     * are the IV. The ciphertext is Base64-encoded without line breaks and becomes the only entry
     * of the security array. The response is active, has type POPUP and a null content. The looper
     * is idled so the posted event is stored before getPopupEvents is read.
     */
    private fun check(listed: String): SecurityMessage {
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.take(16).toByteArray(), "AES"),
            IvParameterSpec(key.takeLast(16).toByteArray()))
        val entry = Base64.encodeToString(cipher.doFinal(listed.toByteArray()), Base64.NO_WRAP)
        SignatureUpdateHandler(app, key).handleResponse(
            """{"security":["$entry"],"isActive":true,"typeProcess":"POPUP","title":"Modified app","content":null}"""
        )
        shadowOf(Looper.getMainLooper()).idle()
        return app.getPopupEvents().value!!
    }

    @Test
    fun mismatchPostsTheRemoteActionWithItsTitle() {
        val message = check("another-signature")
        assertEquals(SecurityAction.CHECK_EVENT_POPUP, message.type)
        assertEquals("Modified app", message.title)
        // The response's content is null, so the message is expected to carry the app's
        // string_content_update text.
        assertEquals(app.getString(gba.game.emulator.metaverse.R.string.string_content_update), message.content)
    }
}
