/*
 * Like CandidateAttrs, but photo views are also read from JSON inside a data envelope, and there
 * are no photo tasks.
 */
package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

class TaxiAttrs {
    @SerializedName("car_attributes")
    var carAttrs: Data<ArrayList<Attribute>>? = null

    @SerializedName("driver_attributes")
    var driverAttrs: Data<ArrayList<Attribute>>? = null

    @SerializedName("photo_views")
    var photoViews: Data<ArrayList<Attribute>>? = null
}
