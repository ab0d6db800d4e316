/*
 * Gson-mapped resource entry holding an id, a type string and a nested attribute record.
 */
package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

open class Attribute {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("type")
    var attrType: String = ""

    @SerializedName("attributes")
    var attrRecord: AttributeRecord? = null
}
