/*
 * Drives a driver-candidate sign-up flow against a remote API and keeps its state in one shared
 * singleton. Retrofit calls run asynchronously and write their results into the mutable fields:
 * settings, attribute and photo-view lists, the shared candidate and candidateAttrs.
 * getSettingsFromServer must have stored settings before createCandidate runs, because
 * buildCandidate reads taxiSettings() with a non-null assertion. Outcomes go to candidateListener
 * as one of the integer result codes, with 0 as the second argument. Network failures show a toast
 * and finish the admission activity. The candidate is saved to and restored from a serialized
 * file.
 */
package ru.zenrenix.www.Storage.Candidate

import android.os.Handler
import android.util.Base64
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.Retrofit.TMApiService
import ru.zenrenix.www.Storage.Photo.PhotoStorage
import ru.zenrenix.www.interfaces.ResultListener
import ru.zenrenix.www.ui.AuthorizationAct
import ru.zenrenix.www.ui.ConditionOfAdmissionAct
import ru.zenrenix.www.utils.Utils

object Candidate {

    /**
     * Result codes passed as the first argument of candidateListener.onResult; each call site
     * passes 0 as the second argument.
     */
    const val CREATE_CANDIDATE_RESULT = 1
    const val GET_CANDIDATE_NEW_STATE = 2
    const val GET_CANDIDATE_REJECTED_STATE = 3
    const val GET_CANDIDATE_CONFIRM_STATE = 4
    const val GET_CANDIDATE_ERROR = 5

    /**
     * Set by getSettings on a 200 response; until then taxiSettings() throws and Settings()
     * returns null.
     */
    var settings: SettingsResponse? = null
    var carColors: CarColors? = null
    /**
     * Taken from the settings relationships, then filled with records by getPhotoViews;
     * sendPhotoViews sets it back to null.
     */
    var taxiPhotoViews: ArrayList<Attribute>? = null
    var attributes: ArrayList<Attribute>? = null
    var driverAttrs: ArrayList<Attribute>? = null
    var carAttrs: ArrayList<Attribute>? = null
    /**
     * Activity that onFail, onEmptySettings and createCandidate finish, and that getSettings tells
     * to stop its progress bar.
     */
    internal var conditionOfAdmission: ConditionOfAdmissionAct? = null
    var candidateFromTM: DriverCandidate? = null
    private const val CANDIDATE_FILE = "candidate.txt"
    var listener: ResultListener? = null
    /**
     * One-shot receiver: referralCodeResult messages it once and then drops it.
     */
    private var referralCodeHandler: Handler? = null

    val candidateAttrs: CandidateAttrs by lazy { CandidateAttrs() }
    val candidate: DriverCandidate by lazy { DriverCandidate() }
    /**
     * Built once when the object initialises, from the freshly created candidate. Its key set is
     * the list of fields that buildCandidate checks against the required fields.
     */
    val jsonDriver: JsonObject? = Gson().toJsonTree(candidate).asJsonObject
    private val tmApiService: TMApiService by lazy { TMApiService.create() }
    private var candidateListener: ResultListener? = null

    /**
     * Loads taxi settings and, when relationships are present, starts the attribute and photo-view
     * requests, then acts on the candidate's current state.
     */
    private fun getSettings() {
        tmApiService.getSettings().enqueue(
                object : Callback<Data<SettingsResponse>> {
                    override fun onFailure(call: Call<Data<SettingsResponse>>, t: Throwable) {
                        onFail()
                        Log.e("FailOnResponse", t.toString())
                    }

                    override fun onResponse(call: Call<Data<SettingsResponse>>, response: Response<Data<SettingsResponse>>?) {
                        // A reply with any code other than 200 is handled like a network failure.
                        if (response == null || response.code() != 200)
                            onFail()
                        else {
                            settings = response.body()!!.data as SettingsResponse
                            // Without the required-fields list, buildCandidate could not run, so
                            // the flow stops here.
                            if (settings?.taxiSettings == null || settings!!.taxiSettings!!.candidateRequiredFields == null) {
                                onEmptySettings()
                                return
                            }
                            // getAttributes and getPhotoViews are queued in parallel, and neither
                            // waits for the other. Only getPhotoViews needs taxiPhotoViews to be
                            // non-null.
                            if (settings!!.relationships != null) {
                                taxiPhotoViews = settings!!.relationships!!.photoViews?.data
                                driverAttrs = settings!!.relationships!!.driverAttrs?.data
                                carAttrs = settings!!.relationships!!.carAttrs?.data

                                getAttributes()
                                if (taxiPhotoViews != null)
                                    getPhotoViews()
                            }

                            // A non-empty dispatcher phone from the server replaces the phone held
                            // on the candidate.
                            if (settings!!.taxiSettings!!.dispPhone.isNotEmpty())
                                candidate.taxiPhone = settings!!.taxiSettings!!.dispPhone

                            // A rejected or deleted candidate is saved and reported. An empty
                            // state means no candidate exists yet, so only the progress bar is
                            // stopped. Any other state is left unchanged here.
                            if (candidate.state == CandidateState.REJECTED.state || candidate.isDeleted == "true") {
                                saveCandidateInfo(candidate)
                                candidateListener?.onResult(GET_CANDIDATE_REJECTED_STATE, 0)
                            } else if (candidate.state.isEmpty()) {
                                conditionOfAdmission?.stopProgressBar()
                            }
                        }

                    }
                }
        )
    }

    /**
     * Stores the colour list on a 200 response; nothing else in this object reads carColors.
     */
    private fun getColors() {
        tmApiService.getColors().enqueue(object : Callback<CarColors> {
            override fun onFailure(call: Call<CarColors>, t: Throwable) {
                onFail()
                Log.e("FailOnResponse", t.toString())
            }

            override fun onResponse(call: Call<CarColors>, response: Response<CarColors>?) {
                if (response == null || response.code() != 200)
                    onFail()
                else
                    carColors = response.body()!!
            }
        });
    }


    /**
     * Stores the full attribute list and copies its records into driverAttrs and carAttrs. A reply
     * with any code other than 200 is ignored here, without calling onFail.
     */
    internal fun getAttributes() {

        tmApiService.getAttributes().enqueue(
                object : Callback<Data<ArrayList<Attribute>>> {
                    override fun onFailure(call: Call<Data<ArrayList<Attribute>>>, t: Throwable) {
                        onFail()
                        Log.e("FailOnResponse", t.toString())
                    }

                    override fun onResponse(call: Call<Data<ArrayList<Attribute>>>, response: Response<Data<ArrayList<Attribute>>>?) {
                        if (response != null && response.code() == 200) {
                            attributes = response.body()!!.data as ArrayList<Attribute>
                            if (attributes == null)
                                return
                            else
                                fillDriverAndCarAttributes()
                        }
                    }
                }
        )
    }


    /**
     * Requires attributes to be set. The string form of each attribute's scopes is checked for the
     * substrings "driver" and "car". The first entry with the same id in the matching list
     * receives the record. Example: attribute id 7 whose scopes mention "car" fills the carAttrs
     * entry with id 7. Null scopes become "null", which matches neither substring.
     */
    internal fun fillDriverAndCarAttributes() {

        for (attr in attributes!!) {
            val scopes = attr.attrRecord?.scopes
            if (scopes.toString().contains("driver"))
                for (driverAttr in driverAttrs.orEmpty()) {
                    if (attr.id == driverAttr.id) {
                        driverAttr.attrRecord = attr.attrRecord
                        break
                    }
                }

            if (scopes.toString().contains("car"))
                for (carAttr in carAttrs.orEmpty()) {
                    if (attr.id == carAttr.id) {
                        carAttr.attrRecord = attr.attrRecord
                        break
                    }
                }
        }
    }

    /**
     * Matches each returned view to the entry in taxiPhotoViews with the same id and copies its
     * record there. getSettings calls this only when taxiPhotoViews is non-null.
     */
    internal fun getPhotoViews() {

        tmApiService.getPhotoViews().enqueue(
                object : Callback<Data<ArrayList<Attribute>>> {
                    override fun onFailure(call: Call<Data<ArrayList<Attribute>>>, t: Throwable) {
                        onFail()
                        Log.e("FailOnResponse", t.toString())
                    }

                    override fun onResponse(call: Call<Data<ArrayList<Attribute>>>, response: Response<Data<ArrayList<Attribute>>>?) {
                        if (response != null && response.code() == 200) {
                            val views = response.body()!!.data as ArrayList<Attribute>
                            for (view in views) {
                                for (photoView in taxiPhotoViews!!) {
                                    if (photoView.id == view.id) {
                                        photoView.attrRecord = view.attrRecord
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
        )
    }

    /**
     * Posts one request per selected photo view, each authorised with the candidate token. Every
     * request carries a Base64 copy of the current candidatePhotos bytes from PhotoStorage.
     */
    fun sendPhotoViews() {
        var candPhotoViews = CandidatePhotoViews()
        candPhotoViews.relationships = PhotoView()
        candPhotoViews.relationships?.photoView = PhotoViewData()
        for (view in candidateAttrs.photoViews!!) {

            val photo = Photo()
            photo.photo = Base64.encodeToString(PhotoStorage.getInstance().candidatePhotos, Base64.DEFAULT)

            candPhotoViews.attrPhoto = photo

            // The same CandidatePhotoViews instance is reused on each pass; only its photo and
            // view are replaced.
            candPhotoViews.relationships?.photoView!!.view = view

            val photoViewsData = Data<CandidatePhotoViews>()
            photoViewsData.data = candPhotoViews

            tmApiService.sendPhotoViews(candidate.token, photoViewsData).enqueue(
                object : Callback<Data<CandidatePhotoViews>> {
                    override fun onFailure(call: Call<Data<CandidatePhotoViews>>, t: Throwable) {
                        onFail()
                        Log.e("FailOnResponse", t.toString())
                    }

                    override fun onResponse(call: Call<Data<CandidatePhotoViews>>, response: Response<Data<CandidatePhotoViews>>?) {
                        if (response != null) {
                            // Only 201 counts as success. Otherwise the error body is read as
                            // JSON, and the "detail" of the first entry in its "errors" array
                            // becomes the toast text; the internal-error string is used when there
                            // is no error body.
                            if (response.code() != 201) {
                                var errorText: String? = Core.getString(R.string.s_reason_internal_error)
                                if (response.errorBody() != null) {
                                    val jObjError = JSONObject(response.errorBody()!!.string())
                                    val errors = jObjError.getJSONArray("errors")
                                    if (errors != null)
                                        errorText = (errors.get(0) as JSONObject).get("detail")?.toString()
                                }
                                Core.showToast("Error: $errorText")
                            }
                        }
                    }
                }
            )
            // Called after each request is queued, before the next pass reads candidatePhotos
            // again.
            PhotoStorage.getInstance().markNextPhotoSending()
        }
        // Runs right after all requests are queued, without waiting for their results, and clears
        // the photo selections and the PhotoStorage task list.
        taxiPhotoViews = null
        candidateAttrs.photoViews = null
        candidateAttrs.photoTasks = null
        PhotoStorage.getInstance().refreshCandidateTaskList(null)
    }


    /**
     * Finishes the admission activity first, then submits the candidate built from the allowed
     * fields. On 201 it stores the server's token, id, state and deletion flag, saves them and
     * opens the authorization screen.
     */
    fun createCandidate() {

        conditionOfAdmission?.finish()

        val newCand = buildCandidate()
        val candidateData = Data<NewCandidate>()
        candidateData.data = newCand

        tmApiService.createCandidate(candidateData).enqueue(
                object : Callback<Data<NewCandidate>> {
                    override fun onFailure(call: Call<Data<NewCandidate>>, t: Throwable) {
                        onFail()
                        Log.e("FailOnResponse", t.toString())
                    }

                    override fun onResponse(call: Call<Data<NewCandidate>>, response: Response<Data<NewCandidate>>?) {
                        if (response != null) {
                            if (response.code() == 201) {
                                // Each of auth_token, state and is_deleted must be present in the
                                // returned driver JSON, or the non-null assertion throws.
                                candidate.token = response.body()!!.data!!.newDriver?.get("auth_token")!!.asString
                                candidate.id = response.body()!!.data!!.id
                                candidate.state = response.body()!!.data!!.newDriver?.get("state")!!.asString
                                candidate.isDeleted = response.body()!!.data!!.newDriver?.get("is_deleted")!!.asString

                                saveCandidateInfo(candidate)
                                AuthorizationAct.show(Core.getMainActivity())
                                // Photos are sent only after a NEW candidate exists, because
                                // sendPhotoViews needs the token set just above.
                                if (candidate.state == CandidateState.NEW.state) {
                                    candidateListener?.onResult(CREATE_CANDIDATE_RESULT, 0)
                                    if (candidateAttrs.photoViews != null)
                                        sendPhotoViews()
                                }
                            } else {
                                var errorText: String? = Core.getString(R.string.s_reason_internal_error)
                                if (response.errorBody() != null) {
                                    val jObjError = JSONObject(response.errorBody()!!.string())
                                    val errors = jObjError.getJSONArray("errors")
                                    if (errors != null)
                                        errorText = (errors.get(0) as JSONObject).get("detail").toString()
                                }
                                Core.showToast("Error: $errorText")
                            }
                        }
                    }
                }
        )
    }

    /**
     * Serializes the current candidate, then removes every key from the initial snapshot that the
     * settings do not list as required. Example: required ["full_name","phone"] and keys
     * full_name, phone, city, id leave full_name, phone and id. id is then also removed while it
     * is 0. Keys missing from the snapshot are never removed.
     */
    private fun buildCandidate(): NewCandidate {
        val newCand = NewCandidate()

        val newDriver = Gson().toJsonTree(candidate).asJsonObject
        val requiredFields = taxiSettings().candidateRequiredFields!!
        if (jsonDriver != null) {
            for (key in jsonDriver.keySet()) {
                if (!requiredFields.contains(key))
                    if (key != "id" && key != "referral_code")       // special fields are always kept
                        newDriver.remove(key)
            }
            if(candidate.id == 0)
                newDriver.remove("id")
        }
        newCand.newDriver = newDriver
        newCand.attrs = candidateAttrs
        newCand.id = candidate.id

        return newCand
    }

    /**
     * Restores the saved candidate only when it has a token or is in the STOPPED state. A missing
     * file or a failed cast is swallowed, and the in-memory state is returned as it is.
     */
    fun loadCandidateState(): String {
        try {
            val candidateFromDisk = Utils.loadFileBySerializable(CANDIDATE_FILE) as DriverCandidate
            if (candidateFromDisk.token.isNotEmpty() || candidateFromDisk.state == CandidateState.STOPPED.state) {
                candidate.token = candidateFromDisk.token
                candidate.id = candidateFromDisk.id
                candidate.state = candidateFromDisk.state
                candidate.driverId = candidateFromDisk.driverId
                candidate.password = candidateFromDisk.password
                candidate.taxiPhone = candidateFromDisk.taxiPhone
                candidate.isDeleted = candidateFromDisk.isDeleted
            }
        } catch (ignored: Throwable) {
        }

        return candidate.state
    }

    fun saveCandidateInfo(_candidate: DriverCandidate) {
        Utils.saveFileBySerializable(CANDIDATE_FILE, _candidate)
    }

    /**
     * Copies every field from a server or blank candidate into the shared one; passing null
     * changes nothing.
     */
    fun fillCandidateInfo(tmCandidate: DriverCandidate?) {
        if (tmCandidate != null) {
            candidate.token = tmCandidate.token
            candidate.id = tmCandidate.id
            candidate.state = tmCandidate.state
            candidate.city = tmCandidate.city
            candidate.fullName = tmCandidate.fullName
            candidate.birthdate = tmCandidate.birthdate
            candidate.gender = tmCandidate.gender
            candidate.passport = tmCandidate.passport
            candidate.driver_license = tmCandidate.driver_license
            candidate.driver_license_type = tmCandidate.driver_license_type
            candidate.driver_license_expire_date = tmCandidate.driver_license_expire_date
            candidate.address = tmCandidate.address
            candidate.phone = tmCandidate.phone
            candidate.carMark = tmCandidate.carMark
            candidate.carColor = tmCandidate.carColor
            candidate.carModel = tmCandidate.carModel
            candidate.gosNumber = tmCandidate.gosNumber
            candidate.productionYear = tmCandidate.productionYear
            candidate.rejectionReason = tmCandidate.rejectionReason
            candidate.driverId = tmCandidate.driverId
            candidate.password = tmCandidate.password
            candidate.isDeleted = tmCandidate.isDeleted
            candidate.referralCode = tmCandidate.referralCode

            // A deleted candidate ("true") gets the deleted-candidate text as an empty rejection
            // reason.
            if (candidate.rejectionReason.isEmpty() && candidate.isDeleted == "true")
                candidate.rejectionReason = Core.getString(R.string.candidate_is_deleted)
        }
    }


    /**
     * Fetches the candidate by token and id and merges the result into the shared candidate, then
     * branches on its state. A 401 or 404 resets the stored candidate, and any other code shows a
     * toast with the error detail.
     */
    fun getCandidateInfo() {
        tmApiService.getCandidate(candidate.token, candidate.id.toString()).enqueue(
                object : Callback<Data<NewCandidate>> {
                    override fun onFailure(call: Call<Data<NewCandidate>>, t: Throwable) {
                        onFail()
                        Log.e("FailOnResponse", t.toString())
                    }

                    override fun onResponse(call: Call<Data<NewCandidate>>, response: Response<Data<NewCandidate>>?) {
                        if (response != null)
                            if (response.code() == 200) {
                                // When the reply has no driver JSON, Gson receives a null string
                                // and returns null, so nothing is merged.
                                candidateFromTM = Gson().fromJson(response.body()!!.data?.newDriver?.toString(), DriverCandidate::class.java)
                                if (candidateFromTM != null) {
                                    if (response.body()!!.data?.attrs != null)
                                        candidateAttrs.driverAttrs = response.body()!!.data!!.attrs!!.driverAttrs
                                    if (response.body()!!.data?.attrs != null)
                                        candidateAttrs.carAttrs = response.body()!!.data!!.attrs!!.carAttrs
                                    // The id comes from the outer data object rather than the
                                    // driver JSON, and defaults to 0 when absent.
                                    candidateFromTM!!.id = response.body()!!.data?.id ?: 0
                                    fillCandidateInfo(candidateFromTM)
                                }

                                // Rejected or deleted candidates reload the settings, and
                                // getSettings then saves them and reports
                                // GET_CANDIDATE_REJECTED_STATE. A confirmed candidate is reported
                                // only once it has a driverId; other states report nothing.
                                if (candidate.state == CandidateState.REJECTED.state || candidate.isDeleted == "true")
                                    getSettingsFromServer()
                                else if (candidate.state == CandidateState.NEW.state)
                                    candidateListener?.onResult(GET_CANDIDATE_NEW_STATE, 0)
                                else if (candidate.state == CandidateState.CONFIRMED.state && candidate.driverId.isNotEmpty()) {
                                    saveCandidateInfo(candidate)
                                    candidateListener?.onResult(GET_CANDIDATE_CONFIRM_STATE, 0)
                                }
                            } else if (response.code() == 401 || response.code() == 404) {
                                Core.showToast(R.string.candidate_is_deleted)
                                reCreateCandidate()
                                candidateListener?.onResult(GET_CANDIDATE_ERROR, 0)
                            } else {
                                var errorText: String? = Core.getString(R.string.s_reason_internal_error)
                                if (response.errorBody() != null) {
                                    val jObjError = JSONObject(response.errorBody()!!.string())
                                    val errors = jObjError.getJSONArray("errors")
                                    if (errors != null)
                                        errorText = (errors.get(0) as JSONObject).get("detail").toString()
                                }
                                Core.showToast("Error: ${response.code()} $errorText")
                            }
                    }
                }
        )
    }

    /**
     * The handler is notified on every response and on every failure. isCorrectReferralCode
     * changes only when a 200 reply includes checkedCode.
     */
    fun checkReferralCode(code: String) {
        tmApiService.checkReferralCode(code).enqueue(
                object : Callback<Data<AttributeReferralCode>> {
                    override fun onFailure(call: Call<Data<AttributeReferralCode>>, t: Throwable) {
                        referralCodeResult()
                        onFail()
                        Log.e("FailOnResponse", t.toString())
                    }

                    override fun onResponse(call: Call<Data<AttributeReferralCode>>, response: Response<Data<AttributeReferralCode>>?) {
                        if (response != null && response.code() == 200) {
                            val data = response.body()!!.data as AttributeReferralCode
                            data.checkedCode?.let { candidate.isCorrectReferralCode = it.isCorrect }
                        }
                        referralCodeResult()
                    }

                }
        )
    }

    /**
     * Sends an empty message with "what" 0, then clears the handler, so later results reach no one
     * until setReferralCodeHandler is called again.
     */
    fun referralCodeResult() {
        referralCodeHandler?.sendEmptyMessage(0)
        referralCodeHandler = null
    }

    fun setReferralCodeHandler(h: Handler) {
        referralCodeHandler = h
    }

    fun setCandidateListener(listener: ResultListener?) {
        candidateListener = listener
    }

    /**
     * Colours and settings are requested together, and their callbacks may complete in either
     * order.
     */
    fun getSettingsFromServer() {
        getColors()
        getSettings()
    }

    fun setConditionAct(act: ConditionOfAdmissionAct) {
        conditionOfAdmission = act
    }

    /**
     * Any failed request calls this, so several toasts and finish calls can happen when parallel
     * requests fail together.
     */
    fun onFail() {
        Core.showToast(R.string.connecting_failed)

        conditionOfAdmission?.finish()
    }

    fun onEmptySettings() {
        Core.showToast(R.string.empty_candidate_settings)
        conditionOfAdmission?.finish()
    }

    /**
     * Nullable form of taxiSettings(), for callers that run before settings have loaded.
     */
    fun Settings(): TaxiSettings? {
        return settings?.taxiSettings
    }

    fun taxiSettings(): TaxiSettings {
        return settings?.taxiSettings!!
    }

    fun photoViewsSize(): Int {
        return taxiPhotoViews?.size ?: 0
    }

    /**
     * Prefers the phone stored on the candidate, then the settings dispatcher phone, and otherwise
     * returns an empty string.
     */
    fun getTaxiPhone(): String {
        if (candidate.taxiPhone.isNotEmpty())
            return candidate.taxiPhone
        else
            return settings?.taxiSettings?.dispPhone ?: ""
    }

    fun isRejectedCandidate(): Boolean {
        return candidate.state == CandidateState.REJECTED.state || candidate.isDeleted == "true"
    }

    fun isConfirmed(): Boolean {
        return candidate.state == CandidateState.CONFIRMED.state
    }

    /**
     * A confirmed candidate is never moved to STOPPED. The STOPPED state is saved so that
     * loadCandidateState restores it even without a token.
     */
    fun setStoppedWaitCandidateState() {
        if (candidate.state != CandidateState.CONFIRMED.state) {
            candidate.state = CandidateState.STOPPED.state
            saveCandidateInfo(candidate)
        }
    }

    fun isStoppedWaitCandidateState(): Boolean {
        return candidate.state == CandidateState.STOPPED.state
    }

    /**
     * Overwrites both the shared candidate and the saved file with the values of a freshly
     * constructed DriverCandidate.
     */
    fun reCreateCandidate() {
        val tmCandidate = DriverCandidate()
        fillCandidateInfo(tmCandidate)
        saveCandidateInfo(tmCandidate)
    }

    /**
     * Gson mapping of the settings data object: its "type", its "attributes" (read as
     * taxiSettings) and its "relationships" (which lists photo views and driver/car attributes).
     */
    class SettingsResponse {
        @SerializedName("type")
        var type: String = ""
        @SerializedName("attributes")
        var taxiSettings: TaxiSettings? = null
        @SerializedName("relationships")
        var relationships: TaxiAttrs? = null
    }
}
