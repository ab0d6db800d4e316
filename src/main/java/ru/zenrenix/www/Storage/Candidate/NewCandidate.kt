/*
 * Candidate resource with the fixed type driver_candidates and an id, with attributes kept as a
 * raw Gson JsonObject and relationships read into CandidateAttrs.
 */
package ru.zenrenix.www.Storage.Candidate

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

class NewCandidate {
    @SerializedName("type")
    val type = "driver_candidates"

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("attributes")
    var newDriver: JsonObject? = null

    @SerializedName("relationships")
    var attrs: CandidateAttrs? = null
}
