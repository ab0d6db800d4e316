/*
 * Shows a form for a candidate's car (brand, model, color, production year, plate, plus optional
 * car attributes) and keeps it in sync with the shared Candidate.candidate and
 * Candidate.candidateAttrs state. After the view is created, init fills the spinners, shows only
 * the fields named in the taxi settings' candidateRequiredFields, and then loads stored values
 * into the views. confirmInput checks that visible required inputs are filled. onPause writes the
 * views back into the shared state, so the values persist as the user moves between screens.
 */
package ru.zenrenix.www.ui.fragments

import android.os.Build
import android.os.Bundle
import android.support.constraint.Group
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import java.util.ArrayList
import java.util.Calendar
import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Attribute
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.Storage.Candidate.Data
import ru.zenrenix.www.view.CandidateAttributesList

class CandidateCarFragment : Fragment() {

    // The last 15 years, oldest first
    private val yearsArr by lazy {
        // For current year Y, index 0 holds Y-14 and index 14 holds Y, so the spinner position of
        // a year is its offset from Y-14.
        val arr = Array(15) { "" }
        for (i in arr.indices) arr[i] = (Calendar.getInstance().get(Calendar.YEAR) - 14 + i).toString()
        arr
    }

    /**
     * Set only in fillViewsFromCandidate when Candidate.carAttrs is non-null; while it stays null,
     * fillCarInfo leaves the stored car attributes untouched.
     */
    var attrList: CandidateAttributesList? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_candidate_car, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    fun init(){
        context?.let {
            // The color spinner lists Candidate.carColors.colors directly, so a stored color maps
            // to a spinner position through its index in that same list.
            ArrayAdapter(it, android.R.layout.simple_spinner_item, Candidate.carColors!!.colors!!).apply {
                this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                view!!.findViewById<Spinner>(R.id.spinnerCarColor).adapter = this
            }
            view!!.findViewById<Spinner>(R.id.spinnerCarColor).setSelection(-1)

            ArrayAdapter(it, android.R.layout.simple_spinner_item, yearsArr).apply {
                this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                view!!.findViewById<Spinner>(R.id.spinnerYear).adapter = this
            }
            view!!.findViewById<Spinner>(R.id.spinnerYear).setSelection(-1)
        }
        // Reuses a label string as the hint, with its colons removed.
        view!!.findViewById<EditText>(R.id.editCarMark).hint = Core.getString(R.string.s_crew_info_profile_mark).replace(":","")

        // Visibility is set before filling, and both run after the adapters are attached, so the
        // setSelection calls in fillViewsFromCandidate index into populated spinners.
        setVisibilityFields()
        fillViewsFromCandidate()

        // On API 23 and below, the five inputs get the sel_edit2 background.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            view!!.findViewById<EditText>(R.id.editCarMark).setBackgroundResource(R.drawable.sel_edit2)
            view!!.findViewById<EditText>(R.id.editCarModel).setBackgroundResource(R.drawable.sel_edit2)
            view!!.findViewById<EditText>(R.id.editGosnumber).setBackgroundResource(R.drawable.sel_edit2)
            view!!.findViewById<Spinner>(R.id.spinnerCarColor).setBackgroundResource(R.drawable.sel_edit2)
            view!!.findViewById<Spinner>(R.id.spinnerYear).setBackgroundResource(R.drawable.sel_edit2)
        }
    }

    /**
     * Copies only the fields named in candidateRequiredFields; the others keep whatever
     * Candidate.candidate already held. The year is parsed back to Int from the spinner's text.
     */
    fun fillCarInfo(){
        val car = Candidate.candidate
        val requiredFields = Candidate.taxiSettings().candidateRequiredFields!!

        if (requiredFields.contains("brand")) car.carMark = view!!.findViewById<EditText>(R.id.editCarMark).text.toString()
        if (requiredFields.contains("model")) car.carModel = view!!.findViewById<EditText>(R.id.editCarModel).text.toString()
        if (requiredFields.contains("color")) car.carColor = view!!.findViewById<Spinner>(R.id.spinnerCarColor).selectedItem.toString()
        if (requiredFields.contains("production_year")) car.productionYear = view!!.findViewById<Spinner>(R.id.spinnerYear).selectedItem.toString().toInt()
        if (requiredFields.contains("plate")) car.gosNumber = view!!.findViewById<EditText>(R.id.editGosnumber).text.toString()
        // Replaces the stored car attributes with the current selection, wrapped in a new Data,
        // and tags each one with attrType "car_attributes".
        attrList?.selectedAttrList?.let{Candidate.candidateAttrs.carAttrs = Data<ArrayList<Attribute>>().apply{ data = it; data?.forEach{ it.attrType = "car_attributes"} }}

    }

    /**
     * An empty string or a year of 0 counts as unset, and the view then keeps its default.
     */
    private fun fillViewsFromCandidate() {
        val car = Candidate.candidate
        val requiredFields = Candidate.taxiSettings().candidateRequiredFields!!

        if (requiredFields.contains("brand") && car.carMark.isNotEmpty()) view!!.findViewById<EditText>(R.id.editCarMark).setText(car.carMark)
        if (requiredFields.contains("model") && car.carModel.isNotEmpty()) view!!.findViewById<EditText>(R.id.editCarModel).setText(car.carModel)
        if (requiredFields.contains("color") && car.carColor.isNotEmpty()) {
            view!!.findViewById<Spinner>(R.id.spinnerCarColor).setSelection(Candidate.carColors!!.colors!!.indexOf(car.carColor))
        }
        // Example: a stored year of Y-2 is found at index 12 of yearsArr and selects that spinner
        // row.
        if (requiredFields.contains("production_year") && car.productionYear != 0) view!!.findViewById<Spinner>(R.id.spinnerYear).setSelection(yearsArr.indexOf(car.productionYear.toString()))
        if (requiredFields.contains("plate") && car.gosNumber.isNotEmpty()) view!!.findViewById<EditText>(R.id.editGosnumber).setText(car.gosNumber)
        // Skipped when no car attributes are loaded, which leaves the attrList field null.
        Candidate.carAttrs?.let{ allCarAttrs ->
            attrList = view!!.findViewById<CandidateAttributesList>(R.id.carAttrList)

            // Restore the previously selected attributes
            Candidate.candidateAttrs.carAttrs?.let { carAttrs ->
                carAttrs.data?.let { attrList ->
                    if (attrList.size > 0) {
                        // The lambda parameter attrList shadows the field here; this.attrList is
                        // the fragment's view, whose selection is cleared before it is rebuilt.
                        attrList@this.attrList?.selectedAttrList?.clear()
                        attrList.forEach {
                            // Stored attributes are matched to the full list by id, and the
                            // instance from allCarAttrs is added, so the selected items are the
                            // same objects that the list displays.
                            allCarAttrs.forEach { attr -> if (it.id == attr.id) attrList@ this.attrList?.selectedAttrList?.add(attr)  }
                        }

                    }
                }
            }

            // The full list is assigned only after the selection is restored.
            attrList!!.list = allCarAttrs
        }

    }

    private fun setVisibilityFields() {
        val requiredFields = Candidate.taxiSettings().candidateRequiredFields!!

        view!!.findViewById<EditText>(R.id.editCarMark).visibility = if (requiredFields.contains("brand")) View.VISIBLE else View.GONE
        view!!.findViewById<EditText>(R.id.editCarModel).visibility = if (requiredFields.contains("model")) View.VISIBLE else View.GONE
        view!!.findViewById<Spinner>(R.id.spinnerCarColor).visibility = if (requiredFields.contains("color")) View.VISIBLE else View.GONE
        view!!.findViewById<EditText>(R.id.editGosnumber).visibility = if (requiredFields.contains("plate")) View.VISIBLE else View.GONE
        view!!.findViewById<Spinner>(R.id.spinnerYear).visibility = if (requiredFields.contains("production_year")) View.VISIBLE else View.GONE
        val group = view!!.findViewById<Group>(R.id.groupAttrs)
        // A null carAttrs counts as size 0, so the attribute group is hidden unless at least one
        // attribute is available.
        group.visibility = if ((Candidate.carAttrs?.size) ?: 0 > 0) View.VISIBLE else View.GONE
    }

    /**
     * Checks brand, model, color and plate in that order and stops at the first failure, focusing
     * that input. Hidden inputs are skipped, and the year is not checked.
     */
    fun confirmInput(): Boolean {
        if (view!!.findViewById<EditText>(R.id.editCarMark).visibility == View.VISIBLE && view!!.findViewById<EditText>(R.id.editCarMark).text.length == 0) {
            view!!.findViewById<EditText>(R.id.editCarMark).error = Core.getString(R.string.warn_not_param)
            view!!.findViewById<EditText>(R.id.editCarMark).requestFocus()
            return false
        }

        if (view!!.findViewById<EditText>(R.id.editCarModel).visibility == View.VISIBLE && view!!.findViewById<EditText>(R.id.editCarModel).text.length == 0) {
            view!!.findViewById<EditText>(R.id.editCarModel).error = Core.getString(R.string.warn_not_param)
            view!!.findViewById<EditText>(R.id.editCarModel).requestFocus()
            return false
        }

        // Unlike the text fields, an empty color sets no error text and only requests focus.
        if (view!!.findViewById<Spinner>(R.id.spinnerCarColor).visibility == View.VISIBLE && view!!.findViewById<Spinner>(R.id.spinnerCarColor).selectedItem.toString().isEmpty()) {
            view!!.findViewById<Spinner>(R.id.spinnerCarColor).requestFocus()
            return false
        }

        if (view!!.findViewById<EditText>(R.id.editGosnumber).visibility == View.VISIBLE && view!!.findViewById<EditText>(R.id.editGosnumber).text.length == 0) {
            view!!.findViewById<EditText>(R.id.editGosnumber).error = Core.getString(R.string.warn_not_param)
            view!!.findViewById<EditText>(R.id.editGosnumber).requestFocus()
            return false
        }

        return true
    }

    /**
     * Saving runs before super.onPause, so the input is stored in Candidate before the fragment is
     * paused.
     */
    override fun onPause() {
        fillCarInfo()
        super.onPause()
    }
}
