/*
 * Flat Gson model of a driver candidate, with personal, passport, license, car and account fields
 * each bound to its JSON key. Strings default to empty and numbers to zero, so an absent key
 * leaves that default rather than null. It is Serializable, so the whole object can go through
 * Java serialization.
 */
package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class DriverCandidate: Serializable{
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("auth_token")
    var token: String = ""

    @SerializedName("driver_id")
    var driverId: String = ""

    @SerializedName("password")
    var password: String = ""

    /**
     * Kept as a raw string rather than a CandidateState, so any value passes through unchecked.
     */
    @SerializedName("state")
    var state: String = ""

    @SerializedName("city")
    var city: String = ""

    @SerializedName("name")
    var fullName: String = ""

    @SerializedName("birthday")
    var birthdate: String = ""

    @SerializedName("gender")
    var gender: String = ""

    @SerializedName("passport")
    var passport: String = ""

    @SerializedName("driver_license")
    var driver_license: String = ""

    @SerializedName("driver_license_type")
    var driver_license_type = ""

    @SerializedName("driver_license_expire_date")
    var driver_license_expire_date = ""

    @SerializedName("address")
    var address: String = ""

    @SerializedName("phone")
    var phone: String = ""

    @SerializedName("brand")
    var carMark: String = ""

    @SerializedName("color")
    var carColor: String = ""

    @SerializedName("model")
    var carModel: String = ""

    @SerializedName("plate")
    var gosNumber: String = ""

    @SerializedName("rejection_reason")
    var rejectionReason: String = ""

    @SerializedName("taxi_phone")
    var taxiPhone: String = ""

    /**
     * Typed as String; Gson's string adapter turns a JSON boolean into "true" or "false".
     */
    @SerializedName("is_deleted")
    var isDeleted: String = ""

    @SerializedName("referral_code")
    var referralCode: String = ""

    /**
     * Defaults to false when is_correct is absent.
     */
    @SerializedName("is_correct")
    var isCorrectReferralCode: Boolean = false

    @SerializedName("production_year")
    var productionYear = 0

    /**
     * These have no SerializedName, so Gson keys them by field name by default, and Java
     * serialization still keeps them.
     */
    var passDate: String = ""
    var passCode: String = ""
    var passIssue: String = ""
    var passNumber: String = ""
}
