package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Gson fills this from the server's settings; fields absent from the response keep these defaults,
 * so both lists can stay null.
 */
class TaxiSettings {

    /**
     * Список обязательных полей, передаваемых на сервер
     */
    @SerializedName("required_fields")
    var candidateRequiredFields: ArrayList<String>? = null

    /**
     * Список городов
     */
    @SerializedName("cities")
    var cities: Array<String>? = null

    /**
     * Макс. размер фото
     */
    @SerializedName("max_photo_size")
    var maxPhotoSize: Float = 0f

    /**
     * Реферальная система вкл/выкл
     */
    @SerializedName("use_driver_referral_system")
    var useReferralSystem: Boolean = false

    /**
     * Телефон диспетчера
     */
    @SerializedName("dispatcher_phone")
    var dispPhone: String = ""

    /**
     * Текст условий, показываемый соискателю
     */
    @SerializedName("manual")
    var manual: String = ""

}
