/*
 * Wraps the photo_view relationship object of a photo resource.
 */
package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

class PhotoView {
    @SerializedName("photo_view")
    var photoView: PhotoViewData? = null
}
