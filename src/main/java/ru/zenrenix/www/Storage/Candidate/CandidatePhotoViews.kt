/*
 * Photo resource with the fixed type "photos", its photo attributes, and a relationship to its
 * photo view.
 */
package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

class CandidatePhotoViews {
    @SerializedName("type")
    val type = "photos"

    @SerializedName("attributes")
    var attrPhoto: Photo? = null

    @SerializedName("relationships")
    var relationships: PhotoView? = null
}
