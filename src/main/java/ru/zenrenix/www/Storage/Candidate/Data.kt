/*
 * Generic envelope that exposes whatever sits under a JSON data key.
 */
package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

class Data<T> {
    @SerializedName("data")
    var data: T? = null
}
