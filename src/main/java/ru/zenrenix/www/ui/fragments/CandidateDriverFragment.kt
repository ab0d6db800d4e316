/*
 * Shows a driver-candidate form, decides which inputs appear from the required-field list in
 * Candidate.taxiSettings(), and moves values between those inputs and the shared
 * Candidate.candidate object. onViewCreated calls init, which sets visibility, installs listeners
 * and spinner adapters, restores stored values through fillViewsFromCandidate, and then applies
 * background and icon styling. confirmInput checks the visible inputs before the host activity
 * moves on, and it may start an asynchronous referral-code check that later calls back into
 * CandidateInfoAct. fillDriverInfo writes the form back into Candidate and runs on every onPause.
 * Dates appear as dd.MM.yyyy on screen and are stored as yyyy-MM-dd.
 */
package ru.zenrenix.www.ui.fragments

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.constraint.Group
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatRadioButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Attribute
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.Storage.Candidate.Data
import ru.zenrenix.www.Storage.Candidate.licenseTypeList
import ru.zenrenix.www.ui.CandidateInfoAct
import ru.zenrenix.www.utils.DialogMsg
import ru.zenrenix.www.utils.Logger
import ru.zenrenix.www.utils.Utils
import ru.zenrenix.www.view.CandidateAttributesList
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser
import ru.tinkoff.decoro.watchers.MaskFormatWatcher

class CandidateDriverFragment : Fragment() {
    /**
     * Bound only in fillViewsFromCandidate, and only when Candidate.driverAttrs is non-null;
     * fillDriverInfo reads it through safe calls, so while it is null no driver attributes are
     * saved.
     */
    var attrList: CandidateAttributesList? = null
    /**
     * The text inputs that confirmInput checks for emptiness, in the order they are checked; init
     * refills it.
     */
    private val lstTexts: ArrayList<EditText> by lazy { ArrayList<EditText>() }

    /**
     * Only inflates the layout; every lookup happens later in init, because init dereferences
     * view!! and needs the inflated hierarchy.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_candidate_driver, container, false)
    }

    /**
     * The order matters. setVisibleFields runs first because fillViewsFromCandidate may then hide
     * the passport inputs; in the reverse order, the required-field list would make them visible
     * again. The spinner adapters and the default license selection must also exist before
     * fillViewsFromCandidate calls setSelection on them.
     */
    fun init() {
        setVisibleFields()

        // The mask is installed only when the phone_mask resource is non-empty; fillDriverInfo
        // removes every "-" from the phone text whether or not a mask is present.
        if (Core.getString(R.string.phone_mask).isNotEmpty()) {
            view!!.findViewById<EditText>(R.id.editPhone).setFormatWatcher(Core.getString(R.string.phone_mask))
        }

        // The two radio buttons are made exclusive by hand, each clearing the other on click. When
        // no gender is stored yet, male is checked and the result of getGender is written to the
        // candidate straight away, so the default exists before fillDriverInfo runs.
        if (Candidate.taxiSettings().candidateRequiredFields!!.contains("gender")) {
            view!!.findViewById<AppCompatRadioButton>(R.id.btnMale).setOnClickListener {
                view!!.findViewById<AppCompatRadioButton>(R.id.btnFemale).isChecked = false
            }
            view!!.findViewById<AppCompatRadioButton>(R.id.btnFemale).setOnClickListener {
                view!!.findViewById<AppCompatRadioButton>(R.id.btnMale).isChecked = false
            }

            if (Candidate.candidate.gender.isEmpty()) {
                view!!.findViewById<AppCompatRadioButton>(R.id.btnMale).isChecked = true
                Candidate.candidate.gender = getGender(view!!.findViewById<AppCompatRadioButton>(R.id.btnFemale).isChecked)
            }
        }
        // The date fields are TextViews filled by the picker dialog rather than typed; each
        // listener passes its own view so the result lands in the field that was tapped.
        view!!.findViewById<TextView>(R.id.editBirthdate).setOnClickListener {
            showDatePickerDialog(view!!.findViewById<TextView>(R.id.editBirthdate))
        }
        view!!.findViewById<TextView>(R.id.editPassDate).setOnClickListener {
            showDatePickerDialog(view!!.findViewById<TextView>(R.id.editPassDate))
        }
        view!!.findViewById<TextView>(R.id.editLicenseDate).setOnClickListener {
            showDatePickerDialog(view!!.findViewById<TextView>(R.id.editLicenseDate))
        }

        // init is public and may run more than once, so the list is cleared first to keep each
        // input from being added twice.
        lstTexts.clear()
        lstTexts.apply {
            add(view!!.findViewById<EditText>(R.id.editFullname))
            add(view!!.findViewById<EditText>(R.id.editAddress))
            add(view!!.findViewById<EditText>(R.id.editPhone))
            add(view!!.findViewById<EditText>(R.id.editPassnumber))
            add(view!!.findViewById<EditText>(R.id.editPassIssue))
            add(view!!.findViewById<EditText>(R.id.editPassCode))
            add(view!!.findViewById<EditText>(R.id.editLicenseNumber))
        }

        val settings = Candidate.taxiSettings()

        // The adapters are attached only while the fragment has a context; the city spinner lists
        // settings.cities and the license spinner lists licenseTypeList.
        context?.let {
            settings.cities!!.apply {
                ArrayAdapter<String>(it, android.R.layout.simple_spinner_item, this).apply {
                    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    view!!.findViewById<Spinner>(R.id.spinnerCity).adapter = this
                }
            }
            licenseTypeList.apply {
                ArrayAdapter<String>(it, android.R.layout.simple_spinner_item, this).apply {
                    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    view!!.findViewById<Spinner>(R.id.spinnerLicenseType).adapter = this
                }
            }
            // Index 1 is the default license type; fillViewsFromCandidate replaces it when a type
            // is already stored.
            view!!.findViewById<Spinner>(R.id.spinnerLicenseType).setSelection(1)
        }
        fillViewsFromCandidate()

        // для api <= 23 фон полей задается явно
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            view!!.findViewById<EditText>(R.id.editAddress).setBackgroundResource(R.drawable.sel_edit2)
            view!!.findViewById<EditText>(R.id.editPhone).setBackgroundResource(R.drawable.sel_edit2)

            view!!.findViewById<EditText>(R.id.editFullname).setBackgroundResource(R.drawable.sel_edit2)
            view!!.findViewById<EditText>(R.id.editPassnumber).setBackgroundResource(R.drawable.sel_edit2)
            view!!.findViewById<EditText>(R.id.editPassIssue).setBackgroundResource(R.drawable.sel_edit2)
            view!!.findViewById<EditText>(R.id.editPassCode).setBackgroundResource(R.drawable.sel_edit2)
            view!!.findViewById<EditText>(R.id.editLicenseNumber).setBackgroundResource(R.drawable.sel_edit2)

            view!!.findViewById<Spinner>(R.id.spinnerCity).setBackgroundResource(R.drawable.sel_edit2)
            view!!.findViewById<Spinner>(R.id.spinnerLicenseType).setBackgroundResource(R.drawable.sel_edit2)
            view!!.findViewById<TextView>(R.id.editBirthdate).setBackgroundResource(R.drawable.sel_edit2)

            view!!.findViewById<EditText>(R.id.editReferralCode).setBackgroundResource(R.drawable.sel_edit2)

        }

        // установка иконок только для api > 19
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            view!!.findViewById<EditText>(R.id.editFullname).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_candidate_fullname, 0, 0, 0)
            view!!.findViewById<EditText>(R.id.editPhone).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_candidate_phone, 0, 0, 0)

            view!!.findViewById<TextView>(R.id.editBirthdate).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_candidate_birthdate, 0, 0, 0)

            view!!.findViewById<EditText>(R.id.editAddress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_candidate_address, 0, 0, 0)
            view!!.findViewById<TextView>(R.id.editPassDate).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_date, 0, 0, 0)
            view!!.findViewById<TextView>(R.id.editLicenseDate).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_date, 0, 0, 0)
            view!!.findViewById<EditText>(R.id.editPassnumber).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_candidate_passport, 0, 0, 0)
            view!!.findViewById<EditText>(R.id.editLicenseNumber).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_candidate_passport, 0, 0, 0)
        }
    }

    /**
     * The decoro parser treats each underscore in the format as a digit slot, and a terminated
     * mask accepts no characters after the last slot.
     */
    private fun TextView.setFormatWatcher(format: String) {
        MaskFormatWatcher(MaskImpl.createTerminated(UnderscoreDigitSlotsParser().parseSlots(format))).installOn(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    /**
     * Returns true only when every check passes, and it stops at the first failure after marking
     * that field and focusing it. Inputs that are not VISIBLE are skipped, so hidden or GONE
     * fields never block the user. A false result does not always mean invalid input. When a
     * referral code is entered but not yet confirmed, it starts a server check and returns false,
     * and the handler moves the activity forward later by itself.
     */
    fun confirmInput(): Boolean {
        lstTexts.forEach {
            if (it.visibility == View.VISIBLE) {
                if (it.text.isEmpty()) {
                    it.requestFocus()
                    it.error = Core.getString(R.string.warn_not_param)
                    return false
                }
            }
        }
        // The date views are checked separately because they are not in lstTexts; setError is
        // given a null icon here, unlike the EditText errors above.
        if (view!!.findViewById<TextView>(R.id.editBirthdate).visibility == View.VISIBLE &&
            view!!.findViewById<TextView>(R.id.editBirthdate).text.isEmpty()
        ) {
            view!!.findViewById<TextView>(R.id.editBirthdate).setError("!!!", null)
            view!!.findViewById<TextView>(R.id.editBirthdate).requestFocusFromTouch()
            return false
        }
        if (view!!.findViewById<TextView>(R.id.editPassDate).visibility == View.VISIBLE &&
            view!!.findViewById<TextView>(R.id.editPassDate).text.isEmpty()
        ) {
            view!!.findViewById<TextView>(R.id.editPassDate).setError("!!!", null)
            view!!.findViewById<TextView>(R.id.editPassDate).requestFocusFromTouch()
            return false
        }
        if (view!!.findViewById<TextView>(R.id.editLicenseDate).visibility == View.VISIBLE &&
            view!!.findViewById<TextView>(R.id.editLicenseDate).text.isEmpty()
        ) {
            view!!.findViewById<TextView>(R.id.editLicenseDate).setError("!!!", null)
            view!!.findViewById<TextView>(R.id.editLicenseDate).requestFocusFromTouch()
            return false
        }

        // The referral code is checked only when the referral system is on and the field is
        // non-empty; a code that is already confirmed correct goes straight on to return true.
        if (Candidate.taxiSettings().useReferralSystem && view!!.findViewById<EditText>(R.id.editReferralCode).text.isNotEmpty()) {
            if (!Candidate.candidate.isCorrectReferralCode) {
                // A Handler made with no arguments is tied to the Looper of the thread that
                // creates it, so handleMessage runs on that thread once checkReferralCode reports
                // back.
                Candidate.setReferralCodeHandler(object : Handler() {
                    override fun handleMessage(msg: Message) {
                        // Success calls nextClickFromDriverFragment on the host, which assumes the
                        // host activity is a CandidateInfoAct; failure puts the error on the
                        // referral field.
                        if (Candidate.candidate.isCorrectReferralCode) {
                            (activity as CandidateInfoAct).nextClickFromDriverFragment()
                        } else {
                            view!!.findViewById<EditText>(R.id.editReferralCode).requestFocus()
                            view!!.findViewById<EditText>(R.id.editReferralCode).error = Core.getString(R.string.incorrect_referral_code)
                        }
                    }
                })
                // The code is upper-cased with Locale.ENGLISH, the same way fillDriverInfo stores
                // it.
                Candidate.checkReferralCode(view!!.findViewById<EditText>(R.id.editReferralCode).text.toString().toUpperCase(Locale.ENGLISH))
                return false
            }
        }
        return true
    }

    /**
     * Maps the female button state to the two strings that fillViewsFromCandidate recognises; any
     * value other than true gives "male".
     */
    private fun getGender(isFemale: Boolean): String {
        if (isFemale) {
            return "female"
        }
        return "male"
    }

    /**
     * Copies only the fields named in the required list into Candidate.candidate, so fields not in
     * the list keep whatever value they had before. Number fields turn "-" into a space, while the
     * phone drops "-" entirely.
     */
    fun fillDriverInfo() {
        val c = Candidate.candidate
        val fields = Candidate.taxiSettings().candidateRequiredFields!!

        if (fields.contains("city")) {
            c.city = view!!.findViewById<Spinner>(R.id.spinnerCity).selectedItem.toString()
        }

        if (fields.contains("name")) {
            c.fullName = view!!.findViewById<EditText>(R.id.editFullname).text.toString()
        }
        if (fields.contains("passport")) {
            // Passport values are saved only while the group is visible; once
            // fillViewsFromCandidate hides it for a candidate with a non-empty state, the stored
            // passport is left as it was.
            if (view!!.findViewById<Group>(R.id.groupPassport).visibility == View.VISIBLE) {
                c.passDate = getISO8601DateStr(view!!.findViewById<TextView>(R.id.editPassDate).text.toString())
                c.passNumber = view!!.findViewById<EditText>(R.id.editPassnumber).text.toString().replace("-", " ")
                c.passCode = view!!.findViewById<EditText>(R.id.editPassCode).text.toString()
                c.passIssue = view!!.findViewById<EditText>(R.id.editPassIssue).text.toString()
                // Joins number, issuer, date and code with single spaces. trim removes only the
                // outer spaces, so an empty passCode leaves no trailing space, but an empty middle
                // part leaves a double space inside.
                c.passport = "${c.passNumber} ${c.passIssue} ${c.passDate} ${c.passCode}"
                c.passport = c.passport.trim()
            }
        }

        if (fields.contains("gender")) {
            c.gender = getGender(view!!.findViewById<AppCompatRadioButton>(R.id.btnFemale).isChecked)
        }
        if (fields.contains("birthday")) {
            c.birthdate = getISO8601DateStr(view!!.findViewById<TextView>(R.id.editBirthdate).text.toString())
        }

        if (fields.contains("driver_license_expire_date")) {
            c.driver_license_expire_date = getISO8601DateStr(view!!.findViewById<TextView>(R.id.editLicenseDate).text.toString())
        }
        if (fields.contains("driver_license")) {
            c.driver_license = view!!.findViewById<EditText>(R.id.editLicenseNumber).text.toString().replace("-", " ")
        }
        if (fields.contains("driver_license_type")) {
            c.driver_license_type = view!!.findViewById<Spinner>(R.id.spinnerLicenseType).selectedItem.toString()
        }
        if (fields.contains("phone")) {
            c.phone = view!!.findViewById<EditText>(R.id.editPhone).text.toString().replace("-", "")
        }

        if (fields.contains("address")) {
            c.address = view!!.findViewById<EditText>(R.id.editAddress).text.toString()
        }

        // The referral code is upper-cased in the view as well as in the model, and it is saved
        // whether or not the referral system is on.
        view!!.findViewById<EditText>(R.id.editReferralCode).let {
            it.setText(it.text.toString().toUpperCase(Locale.ENGLISH))
            c.referralCode = it.text.toString()
        }

        // The selected attributes are wrapped in a new Data, each is tagged with attrType
        // "driver_attributes", and the result replaces the candidate's driver attributes.
        attrList?.getSelectedAttrList()?.let { list ->
            Data<ArrayList<Attribute>>().also {
                it.data = list
                it.data?.forEach { a -> a.attrType = "driver_attributes" }
                Candidate.candidateAttrs.driverAttrs = it
            }
        }
    }

    /**
     * Restores only non-empty stored values for fields in the required list; anything else keeps
     * the layout default or the default set in init.
     */
    private fun fillViewsFromCandidate() {
        val c = Candidate.candidate
        val fields = Candidate.taxiSettings().candidateRequiredFields!!

        // восстановить заполненные данные кандидата
        if (fields.contains("city")) {
            if (Candidate.taxiSettings().cities != null) {
                if (c.city.isNotEmpty()) {
                    view!!.findViewById<Spinner>(R.id.spinnerCity).setSelection(Candidate.taxiSettings().cities!!.indexOf(c.city))
                }
            }
        }

        if (fields.contains("driver_license_type")) {
            if (c.driver_license_type.isNotEmpty()) {
                view!!.findViewById<Spinner>(R.id.spinnerLicenseType).setSelection(licenseTypeList.indexOf(c.driver_license_type))
            }
        }

        if (fields.contains("name")) {
            if (c.fullName.isNotEmpty()) {
                view!!.findViewById<EditText>(R.id.editFullname).setText(c.fullName)
            }
        }

        if (fields.contains("driver_license")) {
            if (c.driver_license.isNotEmpty()) {
                // Spaces are removed when restoring, which undoes the space that fillDriverInfo
                // put in place of each "-".
                view!!.findViewById<EditText>(R.id.editLicenseNumber).setText(c.driver_license.replace(" ", ""))
            }
        }
        if (fields.contains("passport")) {
            if (c.passport?.isNotEmpty() == true) {
                // A non-empty state hides every passport input instead of filling it. That keeps
                // confirmInput from demanding those inputs and makes fillDriverInfo skip them.
                if (c.state.isEmpty()) {
                    view!!.findViewById<TextView>(R.id.editPassDate).text = getOriginalDateStr(c.passDate)
                    view!!.findViewById<EditText>(R.id.editPassnumber).setText(c.passNumber.replace(" ", ""))
                    view!!.findViewById<EditText>(R.id.editPassCode).setText(c.passCode)
                    view!!.findViewById<EditText>(R.id.editPassIssue).setText(c.passIssue)
                } else {
                    view!!.findViewById<Group>(R.id.groupPassport).visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.editPassDate).visibility = View.GONE
                    view!!.findViewById<EditText>(R.id.editPassnumber).visibility = View.GONE
                    view!!.findViewById<EditText>(R.id.editPassCode).visibility = View.GONE
                    view!!.findViewById<EditText>(R.id.editPassIssue).visibility = View.GONE
                }
            }
        }

        if (fields.contains("gender")) {
            if (c.gender.isNotEmpty()) {
                // Only "male" and "female" are matched; any other stored value leaves both buttons
                // as they are.
                when {
                    c.gender == "male" -> view!!.findViewById<AppCompatRadioButton>(R.id.btnMale).isChecked =
                        true
                    c.gender == "female" -> view!!.findViewById<AppCompatRadioButton>(R.id.btnFemale).isChecked =
                        true
                }
            }
        }

        if (fields.contains("birthday")) {
            if (c.birthdate.isNotEmpty()) {
                view!!.findViewById<TextView>(R.id.editBirthdate).text = getOriginalDateStr(c.birthdate)
            }
        }

        if (fields.contains("driver_license_expire_date")) {
            if (c.driver_license_expire_date.isNotEmpty()) {
                view!!.findViewById<TextView>(R.id.editLicenseDate).text = getOriginalDateStr(c.driver_license_expire_date)
            }
        }

        if (fields.contains("phone")) {
            if (c.phone.isNotEmpty()) {
                view!!.findViewById<EditText>(R.id.editPhone).setText(c.phone)
            }
        }

        if (fields.contains("address")) {
            if (c.address.isNotEmpty()) {
                view!!.findViewById<EditText>(R.id.editAddress).setText(c.address)
            }
        }

        // The referral code is restored unconditionally, even an empty one.
        view!!.findViewById<EditText>(R.id.editReferralCode).setText(c.referralCode)

        // The previous selection is rebuilt by matching ids of the saved attributes against the
        // available list. The objects added are the ones from the available list, not the saved
        // copies. The selection is cleared only when saved attributes exist, and setList then
        // hands the full list to the view.
        Candidate.driverAttrs?.let { dAttrs ->
            attrList = view!!.findViewById<CandidateAttributesList>(R.id.driverAttrList)

            Candidate.candidateAttrs.driverAttrs?.data?.apply {
                if (size > 0) {
                    attrList?.getSelectedAttrList()?.clear()
                    forEach { attr ->
                        dAttrs.forEach {
                            if (attr.id == it.id) attrList?.getSelectedAttrList()?.add(it)
                        }
                    }
                }
            }
            attrList?.setList(dAttrs)
        }
    }

    /**
     * Converts a DD.MM.YYYY string to YYYY-MM-DD. A string that cannot be parsed, such as an empty
     * field, is logged and gives "". SimpleDateFormat is lenient by default, so an out-of-range
     * day or month rolls over into a later date instead of failing.
     */
    private fun getISO8601DateStr(date: String): String {
        val sImportDate = SimpleDateFormat("dd.MM.yyyy")
        val sExportDate = SimpleDateFormat("yyyy-MM-dd")

        try {
            return sExportDate.format(sImportDate.parse(date)).toString()
        } catch (e: ParseException) {
            Logger.error(e)
        }

        return ""
    }

    /**
     * Does the reverse of getISO8601DateStr, turning a stored YYYY-MM-DD value into the on-screen
     * DD.MM.YYYY form; on a parse failure it logs and returns "", which leaves the field blank.
     */
    private fun getOriginalDateStr(date: String): String {
        val sImportDate = SimpleDateFormat("dd.MM.yyyy")
        val sExportDate = SimpleDateFormat("yyyy-MM-dd")

        try {
            return sImportDate.format(sExportDate.parse(date)).toString()
        } catch (e: ParseException) {
            Logger.error(e)
        }

        return ""
    }

    /**
     * OK writes the picked date as text that getISO8601DateStr later parses as dd.MM.yyyy;
     * cancelling clears the field, which also erases a date that was picked earlier.
     */
    private fun showDatePickerDialog(tv: TextView) {
        DialogMsg(context)
            .showDatePicker(R.string.s_select_date, object : DialogMsg.IDialogDatePickerListener {
                override fun onResult(isOk: Boolean, date: Int) {
                    if (isOk) tv.text = Utils.unixDate2Text(context, date)
                    else tv.text = ""
                }
            })
    }

    /**
     * Each input is shown only when its key is in the required list, otherwise it is GONE. The
     * passport key controls the group plus the date and code inputs, and the license header
     * appears when any of the three license keys is present.
     */
    private fun setVisibleFields() {
        val fields = Candidate.taxiSettings().candidateRequiredFields!!
        view!!.findViewById<EditText>(R.id.editAddress).visibility = getVisibility(fields.contains("address"))
        view!!.findViewById<EditText>(R.id.editFullname).visibility = getVisibility(fields.contains("name"))
        view!!.findViewById<EditText>(R.id.editPhone).visibility = getVisibility(fields.contains("phone"))
        view!!.findViewById<TextView>(R.id.editBirthdate).visibility = getVisibility(fields.contains("birthday"))
        view!!.findViewById<Group>(R.id.groupPassport).visibility = getVisibility(fields.contains("passport"))
        view!!.findViewById<EditText>(R.id.editPassCode).visibility = getVisibility(fields.contains("passport"))
        view!!.findViewById<TextView>(R.id.editPassDate).visibility = getVisibility(fields.contains("passport"))
        view!!.findViewById<Group>(R.id.groupGender).visibility = getVisibility(fields.contains("gender"))
        view!!.findViewById<Spinner>(R.id.spinnerCity).visibility = getVisibility(fields.contains("city"))
        view!!.findViewById<EditText>(R.id.editReferralCode).visibility = getVisibility(Candidate.taxiSettings().useReferralSystem)

        view!!.findViewById<TextView>(R.id.textLicense).visibility = getVisibility(
            fields.contains("driver_license") || fields.contains("driver_license_type") || fields.contains("driver_license_expire_date")
        )
        view!!.findViewById<EditText>(R.id.editLicenseNumber).visibility = getVisibility(fields.contains("driver_license"))
        view!!.findViewById<TextView>(R.id.editLicenseDate).visibility = getVisibility(fields.contains("driver_license_expire_date"))
        view!!.findViewById<Spinner>(R.id.spinnerLicenseType).visibility = getVisibility(fields.contains("driver_license_type"))
        view!!.findViewById<Group>(R.id.groupAttrs).visibility = getVisibility(Candidate.driverAttrs?.size ?: 0 > 0)
    }

    private fun getVisibility(b: Boolean): Int {
        return if (b) View.VISIBLE else View.GONE
    }

    /**
     * Saving before super.onPause keeps the entered values in Candidate when the user leaves this
     * page, so fillViewsFromCandidate can restore them the next time init runs.
     */
    override fun onPause() {
        fillDriverInfo()
        super.onPause()
    }
}
