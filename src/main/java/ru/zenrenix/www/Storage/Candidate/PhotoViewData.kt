/*
 * Reads a single Attribute, not a list, from the data key.
 */
package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

class PhotoViewData {
    @SerializedName("data")
    var view: Attribute? = null
}
