/*
 * Groups car and driver attribute lists, each wrapped in a data envelope, as Gson reads them.
 */
package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName
import ru.zenrenix.www.Storage.Photo.PhotoTaskList

class CandidateAttrs {
    @SerializedName("car_attributes")
    var carAttrs: Data<ArrayList<Attribute>>? = null

    @SerializedName("driver_attributes")
    var driverAttrs: Data<ArrayList<Attribute>>? = null

    /**
     * These have no SerializedName, so Gson keys them by field name under its default naming
     * policy.
     */
    var photoViews: ArrayList<Attribute>? = null
    var photoTasks: PhotoTaskList? = null
}
