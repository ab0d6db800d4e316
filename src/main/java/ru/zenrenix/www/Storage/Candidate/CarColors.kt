/*
 * Reads an array of car color names from the data key.
 */
package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

class CarColors {
    @SerializedName("data")
    var colors: Array<String>? = null
}
