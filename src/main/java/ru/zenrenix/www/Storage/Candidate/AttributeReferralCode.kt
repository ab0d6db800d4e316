/*
 * Same id and type shape as Attribute, except that its attributes object is read into a
 * CheckedCode.
 */
package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

class AttributeReferralCode {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("type")
    var attrType: String = ""

    @SerializedName("attributes")
    var checkedCode: CheckedCode? = null
}
