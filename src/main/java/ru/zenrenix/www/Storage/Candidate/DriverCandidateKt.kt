/*
 * Top-level key lists and license categories, which Java sees through the DriverCandidateKt class.
 */
@file:JvmName("DriverCandidateKt")

package ru.zenrenix.www.Storage.Candidate

/**
 * These match DriverCandidate's SerializedName keys for its driver-side fields.
 */
val driverFields = listOf("address", "phone", "passport",
    "city", "birthday", "name", "gender",
    "driver_license", "driver_license_type", "driver_license_expire_date"
)
val carFields = listOf("brand", "model", "color", "plate", "production_year_node")
val licenseTypeList = listOf("A", "B", "C", "D", "E", "AB", "BC", "ABC", "BCD")
