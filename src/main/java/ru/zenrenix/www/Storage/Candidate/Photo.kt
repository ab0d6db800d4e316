/*
 * Holds the photo string read from the photo key.
 */
package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

class Photo {
    @SerializedName("photo")
    var photo: String = ""
}
