/*
 * Checks whether the installed app's signing certificates match any hash listed in a server
 * response, then posts a popup event describing the outcome. handleResponse drives the flow:
 * parseResponse turns the JSON into SecurityData, each security entry is Base64-decoded and passed
 * to decrypt, and getSignatureHashes supplies the local hashes to compare. decrypt takes its AES
 * key from the first 16 characters of keyRaw and its IV from the last 16. Each helper catches its
 * own exceptions and returns null, an empty value or a fallback.
 */
package app.security

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Base64
import gba.game.emulator.metaverse.R
import app.base.BaseApplication
import app.billing.DeviceIds
import app.tracking.BaseEventTrackingManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class SignatureUpdateHandler(val context: Context, val keyRaw: String) {

    val algorithm = "AES"
    val transformation = "AES/CBC/PKCS7Padding"
    val digestAlgorithm = "SHA"

    fun handleResponse(rawValue: String) {
        // A body that cannot be parsed yields null and ends processing without any popup.
        val signatureData = parseResponse(rawValue) ?: return
        // Không xử lý nếu không được kích hoạt
        if (!signatureData.isActive) return

        val realSignatureList = getSignatureHashes(context.packageName)

        // Entries that fail to decrypt become null and can never match a local hash.
        val serverSignatures = signatureData.security.map {
            val b64Bytes = Base64.decode(it, Base64.DEFAULT)
            decrypt(b64Bytes)
        }

        // The comparison ignores case, and one matching pair among all local and server hashes is
        // enough to pass.
        val isValid = realSignatureList.any { realSign ->
            serverSignatures.any { serverSign -> serverSign?.lowercase() == realSign.lowercase() }
        }

        if (isValid) {
            DeviceIds.fetchAndroidId(context)?.let {
                BaseEventTrackingManager.getInstance()?.setUserId(it)
            }
            // A NO_ACTION message is still posted on success, so observers get an event for each
            // active response that reaches this check.
            BaseApplication.instance.getPopupEvents().postValue(SecurityMessage(SecurityAction.NO_ACTION))
        } else {
            // If fromCode throws, the action falls back to NO_ACTION, but the title and content
            // are still posted.
            val action = try {
                SecurityAction.fromCode(signatureData.typeProcess.lowercase())
            } catch (e: Exception) {
                e.printStackTrace()
                SecurityAction.NO_ACTION
            }

            val title = signatureData.title ?: context.getString(R.string.string_warning)
            val content = signatureData.content ?: context.getString(R.string.string_content_update)
            BaseApplication.instance.getPopupEvents().postValue(SecurityMessage(action, title, content))
        }
    }

    fun decrypt(cipherText: ByteArray): String? {
        return try {
            val cipher = Cipher.getInstance(transformation)
            val keySpec = makeKeySpec(getKey())
            // The IV is the UTF-8 bytes of keyRaw's last 16 characters, so 16 ASCII characters
            // give the 16-byte block that CBC needs.
            cipher.init(
                Cipher.DECRYPT_MODE,
                keySpec,
                IvParameterSpec(getIv().toByteArray(StandardCharsets.UTF_8))
            )
            val decrypted = cipher.doFinal(cipherText)
            String(decrypted, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun getSignatureHashes(packageName: String): List<String> {
        return try {
            val signatures: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val packageInfo = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val signingInfo = packageInfo.signingInfo
                // With several signers the current signer set is used; otherwise the signing
                // certificate history, which can include rotated certificates.
                if (signingInfo?.hasMultipleSigners() == true) {
                    signingInfo.apkContentsSigners
                } else {
                    signingInfo?.signingCertificateHistory!!
                }
            } else {
                val packageInfo = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                packageInfo.signatures ?: emptyArray()
            }

            // Each entry is the Base64 text of the digest over one certificate. The text is
            // trimmed because Base64.DEFAULT appends a newline.
            signatures.mapIndexed { _, signature ->
                val md = MessageDigest.getInstance(digestAlgorithm)
                md.update(signature.toByteArray())
                val hash = Base64.encode(md.digest(), Base64.DEFAULT)
                String(hash, StandardCharsets.UTF_8).trim()
            }
        } catch (e: Exception) {
            // Any failure, such as an unknown package, returns no hashes, which makes
            // handleResponse treat the check as failed.
            emptyList()
        }
    }

    fun getIv(): String {
        return try {
            // For a 32-character keyRaw this takes characters 16 to 31. If keyRaw has fewer than
            // 16 characters, substring throws and an empty string is returned.
            keyRaw.substring(keyRaw.length - 16, keyRaw.length)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun getKey(): String {
        return try {
            keyRaw.substring(0, 16)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * An empty key16 makes SecretKeySpec throw, so null is returned and decrypt fails in turn.
     */
    fun makeKeySpec(key16: String): SecretKeySpec? {
        return try {
            SecretKeySpec(key16.toByteArray(StandardCharsets.UTF_8), algorithm)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun parseResponse(data: String): SecurityData? {
        return try {
            val gson = Gson()
            gson.fromJson(data, object: TypeToken<SecurityData>(){}.type) as? SecurityData
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
