package app.upload

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import app.sdk.RequestMethod
import app.sdk.SdkException
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.internal.Utility
import java.io.File
import java.io.FileNotFoundException

object ImageUploadRequests {

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun newImageUriRequest(
        accessToken: AccessToken?,
        imageUri: Uri,
        callback: GraphRequest.Callback?
    ): GraphRequest {
        // A file Uri with no path skips the first branch, fails the content check and ends in the
        // SdkException below.
        val path = imageUri.path
        var request: GraphRequest
        if (Utility.isFileUri(imageUri) && path != null) {
            request = newImageFileRequest(
                accessToken,
                File(path),
                callback
            )
        } else if (Utility.isContentUri(imageUri)) {
            // Content Uris are passed on as they are, with the mime type always set to image/png
            // rather than read from the Uri.
            val parcelable =
                GraphRequest.ParcelableResourceWithMimeType(imageUri, "image/png")
            val photo = Bundle(1)
            photo.putParcelable("file", parcelable)

            request = GraphRequest(
                accessToken, "me/staging_resources", photo, RequestMethod.POST, callback
            )
        } else {
            throw SdkException("The image Uri must be either a file:// or content:// Uri")
        }

        return request
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun newImageFileRequest(
        accessToken: AccessToken?,
        file: File?,
        callback: GraphRequest.Callback?
    ): GraphRequest {
        // Opened read-only because the upload only reads it; an unopenable file surfaces as
        // FileNotFoundException.
        val descriptor =
            ParcelFileDescriptor.open(
                file, ParcelFileDescriptor.MODE_READ_ONLY
            )

        val parcelable = 
            GraphRequest.ParcelableResourceWithMimeType(descriptor, "image/png")
        val photo = Bundle(1)
        photo.putParcelable("file", parcelable)

        // Same endpoint and bundle key as the content Uri branch.
        return GraphRequest(
            accessToken, "me/staging_resources", photo, RequestMethod.POST, callback
        )
    }
}
