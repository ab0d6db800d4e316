/*
 * Gson-mapped attribute payload holding a name and an optional list of scopes.
 */
package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

class AttributeRecord {
    @SerializedName("name")
    var name = ""

    @SerializedName("scopes")
    var scopes: ArrayList<String>? = null
}
