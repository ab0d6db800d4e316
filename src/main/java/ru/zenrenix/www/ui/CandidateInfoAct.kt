/*
 * Hosts a candidate worksheet screen and three editing steps (driver, car and photo) as fragments
 * swapped in one container, and keeps a shared header and Next button in step with whichever one
 * is shown. chooseFragment must run before each add or replace, because it stores the tag in
 * currentTag, which the transaction then uses as the fragment tag and the back-stack name, and it
 * rebinds the header text and the Next action. The steps run driver, then car, then photo when
 * PhotoStorage asks for it, and each path ends back on the worksheet with the back stack cleared.
 * On the worksheet, Next is enabled only after the Candidate data passes the field, attribute and
 * photo checks; pressing it creates the candidate and closes the screen.
 */
package ru.zenrenix.www.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.google.gson.annotations.SerializedName
import kotlinx.android.synthetic.main.candidate_info.*

import ru.zenrenix.www.Core
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.Storage.Candidate.DriverCandidate
import ru.zenrenix.www.Storage.Candidate.carFields
import ru.zenrenix.www.Storage.Candidate.driverFields
import ru.zenrenix.www.Storage.Photo.PhotoStorage
import ru.zenrenix.www.ui.fragments.CandidateCarFragment
import ru.zenrenix.www.ui.fragments.CandidateDriverFragment
import ru.zenrenix.www.ui.fragments.CandidatePhotoFragment
import ru.zenrenix.www.ui.fragments.WorksheetFragment

class CandidateInfoAct : AppCompatActivity() {
    private val myFragmentManager: FragmentManager by lazy { supportFragmentManager!! }
    /**
     * The new instances here are used only when the fragment manager holds no fragment under the
     * matching tag, for example after the activity is recreated.
     */
    private val driverFragment: CandidateDriverFragment by lazy { CandidateDriverFragment() }
    private val worksheetFragment: WorksheetFragment by lazy { WorksheetFragment() }
    private val carFragment: CandidateCarFragment by lazy { CandidateCarFragment() }
    private val photoFragment: CandidatePhotoFragment by lazy { CandidatePhotoFragment() }

    /**
     * Each tag names its fragment in the manager. With "_TRANSACTION" added, it also names the
     * fragment's back-stack entry, and onBackPressed removes that suffix to get the tag back.
     */
    val TAG_DRIVER_INFO = "TAG_DRIVER_INFO"
    val TAG_CAR_INFO = "TAG_CAR_INFO"
    val TAG_WORKSHEET = "TAG_WORKSHEET"
    val TAG_PHOTO = "TAG_PHOTO"
    /**
     * Set only by chooseFragment and read when a transaction is built, so it always refers to the
     * most recently chosen screen.
     */
    private var currentTag = ""

    class CandidateInfo {
        companion object {
            @JvmStatic
            fun show(context: Context) = try {
                context.startActivity(Intent(context, CandidateInfoAct::class.java))
                true
            } catch (e: ActivityNotFoundException) {
                false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that the inflated layout uses it.
        setTheme(Preferences.getTheme())
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.hide()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.candidate_info)
        init()
    }

    override fun onBackPressed() {
        // The count is read before super.onBackPressed, which either pops the top entry or, with
        // an empty stack, finishes the activity. Only the first case reconfigures the screen. For
        // example, with the stack [driver, car], back pops car and leaves the driver entry on top,
        // so the driver header and listener are rebound.
        var count = myFragmentManager.backStackEntryCount
        super.onBackPressed()
        if (count > 0) {
            // Back stack entries are named "<tag>_TRANSACTION"; the tag is restored from the top entry
            var tag = if (myFragmentManager.backStackEntryCount > 0) {
                myFragmentManager.getBackStackEntryAt(myFragmentManager.backStackEntryCount - 1).name
            } else {
                // An emptied stack means the worksheet root is showing again.
                TAG_WORKSHEET
            }
            if (tag == null) tag = ""
            if (tag.isNotEmpty()) {
                tag = tag.replace("_TRANSACTION", "")
            }
            // A restored step only needs its header and listener rebound. The worksheet path also
            // clears the stack again and rechecks Next.
            if (tag == TAG_WORKSHEET) {
                putWorksheetInfo()
            } else {
                chooseFragment(tag)
            }
        }
    }

    fun putDriverInfo() {
        replaceFragment(chooseFragment(TAG_DRIVER_INFO))
    }

    fun putCarInfo() {
        replaceFragment(chooseFragment(TAG_CAR_INFO))
    }

    fun putPhotoInfo() {
        replaceFragment(chooseFragment(TAG_PHOTO))
    }

    private fun putWorksheetInfo() {
        val count = myFragmentManager.backStackEntryCount

        // The range is empty when count is 0. popBackStackImmediate runs synchronously, so the
        // stack is already empty when the worksheet replace is committed, and that replace adds no
        // entry of its own.
        for (i in 0..count - 1) {
            myFragmentManager.popBackStackImmediate()
        }

        replaceFragment(chooseFragment(TAG_WORKSHEET))
        checkEnabledNextButton()
    }

    private fun checkEnabledNextButton() {
        // Example: if the fields and attributes are filled, there are 3 photo views and
        // readyPhotoCount is 2, Next stays disabled. With photo views but a null photoTasks, Next
        // also stays disabled.
        if (fieldsAreFilled(TAG_DRIVER_INFO) && fieldsAreFilled(TAG_CAR_INFO) && attrsAreFilled(TAG_DRIVER_INFO) && attrsAreFilled(TAG_CAR_INFO)) {
            if (Candidate.photoViewsSize() > 0) {
                btnNext.isEnabled = false
                if (Candidate.candidateAttrs.photoTasks != null)
                    btnNext.isEnabled = Candidate.candidateAttrs.photoTasks!!.readyPhotoCount == Candidate.photoViewsSize()
            } else {
                btnNext.isEnabled = true
            }
        } else {
            btnNext.isEnabled = false
        }
    }

    fun init() {
        btnNext.isEnabled = false
        // After recreation the manager has already restored the worksheet, so adding it again
        // would put a second copy in the container.
        if (myFragmentManager.findFragmentByTag(TAG_WORKSHEET) == null) {
            chooseFragment(TAG_WORKSHEET)
            addFragment(worksheetFragment)
        }
        // When the state is not empty, Next keeps the disabled state set above.
        if (Candidate.candidate.state.isEmpty()) {
            checkEnabledNextButton()
        }
        textRejected.visibility = if (Candidate.candidate.state.isNotEmpty()) View.VISIBLE else View.GONE
        textRejected.text = Candidate.candidate.rejectionReason

        // The back arrow is drawn in the header only above KitKat.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            textTop.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_back, 0, 0, 0)
        }
        // After recreation the screen restored on top gets its header and Next listener again.
        myFragmentManager.findFragmentById(R.id.fragment_container)?.tag?.let { chooseFragment(it) }
    }

    private fun chooseFragment(newTag: String): Fragment {
        var newFragment = myFragmentManager.findFragmentByTag(newTag)

        currentTag = newTag

        if (newTag == TAG_WORKSHEET) {
            btnNext.text = Core.getString(R.string.post_request)
            btnNext.setOnClickListener {
                // Disabling first stops a second tap from starting another createCandidate before
                // finish takes effect.
                btnNext.isEnabled = false
                Candidate.createCandidate()
                finish()
            }
            // Calling super here skips the tag handling in the override, so with an empty stack
            // this tap closes the activity.
            textTop.setOnClickListener { super.onBackPressed() }
            textTop.text = Core.getString(R.string.worksheet)
            textRejected.visibility = View.VISIBLE
            textRejected.text = Candidate.candidate.rejectionReason
            newFragment = newFragment ?: worksheetFragment
        } else {
            // The steps always enable Next. Each click handler checks the input with confirmInput
            // before it moves on.
            btnNext.isEnabled = true
            textRejected.visibility = View.GONE
            btnNext.text = Core.getString(R.string.next)
            textTop.setOnClickListener { onBackPressed() }
            if (newTag == TAG_DRIVER_INFO) {
                btnNext.setOnClickListener {
                    nextClickFromDriverFragment()
                }
                textTop.text = Core.getString(R.string.driver)
                newFragment = newFragment ?: driverFragment
            } else if (newTag == TAG_CAR_INFO) {
                btnNext.setOnClickListener {
                    // The lambda reads newFragment when it is clicked. By then the fallback below
                    // has given it the car fragment, so the cast sees a non-null value.
                    if ((newFragment as CandidateCarFragment).confirmInput()) {
                        (newFragment as CandidateCarFragment).fillCarInfo()
                        if (PhotoStorage.getInstance().isNeedPlanOrExpress) {
                            putPhotoInfo()
                        } else {
                            putWorksheetInfo()
                        }
                    }
                }
                textTop.text = Core.getString(R.string.car)
                newFragment = newFragment ?: carFragment
            } else if (newTag == TAG_PHOTO) {
                btnNext.setOnClickListener {
                    if ((newFragment as CandidatePhotoFragment).confirmInput()) {
                        textRejected.visibility = View.GONE
                        (newFragment as CandidatePhotoFragment).fillPhotoViews()
                        putWorksheetInfo()
                    } else {
                        // A failed photo check shows this message in the rejection text and stays
                        // on the photo step.
                        textRejected.text = Core.getString(R.string.s_unknown_angle)
                        textRejected.visibility = View.VISIBLE
                    }
                }
                textTop.text = Core.getString(R.string.menu_photo_inspection)
                newFragment = newFragment ?: photoFragment
            }
        }

        // The value is non-null for the four known tags. A different tag with no matching fragment
        // throws here.
        return newFragment!!
    }

    fun nextClickFromDriverFragment() {
        // The as-cast throws if no fragment is registered under the driver tag.
        val newFragment = myFragmentManager.findFragmentByTag(TAG_DRIVER_INFO) as CandidateDriverFragment
        if (newFragment.confirmInput()) {
            newFragment.fillDriverInfo()
            Candidate.candidate.isCorrectReferralCode = false
            putCarInfo()
        }
    }

    private fun addFragment(fragment: Fragment) {
        myFragmentManager.inTransaction {
            add(R.id.fragment_container, fragment, currentTag)
        }
    }

    private fun replaceFragment(fragment: Fragment) {
        myFragmentManager.inTransaction {
            replace(R.id.fragment_container, fragment, currentTag)
        }
    }

    // Every screen except the worksheet is put on the back stack
    private fun FragmentManager.inTransaction(func: FragmentTransaction.() -> Unit) {
        val fragmentTransaction = beginTransaction()
        fragmentTransaction.func()
        // The worksheet stays off the back stack, so pressing back on it with an empty stack
        // leaves the activity.
        if (currentTag != TAG_WORKSHEET) {
            fragmentTransaction.addToBackStack(currentTag + "_TRANSACTION")
        }
        fragmentTransaction.commit()
    }

    // A required key of the driver JSON selects the declared field of DriverCandidate serialized under it
    fun fieldsAreFilled(type: String): Boolean {
        if (type == TAG_DRIVER_INFO) {
            // The driver and car branches differ only in their name lists. Both read fields of
            // DriverCandidate from Candidate.candidate and require the name to be a key of
            // Candidate.jsonDriver. A name counts as unfilled only when it is such a key, is
            // listed in candidateRequiredFields and its value prints as empty text. When
            // jsonDriver is null, nothing is checked and the result is true.
            for (field in driverFields) {
                if (Candidate.jsonDriver != null) {
                    for (item in Candidate.jsonDriver!!.keySet()) {
                        if (item == field && Candidate.taxiSettings().candidateRequiredFields!!.contains(field)) {
                            // Fields are matched by their SerializedName value. first throws if no
                            // declared field carries the name, so every checked name must appear
                            // on DriverCandidate.
                            val declaredField = DriverCandidate::class.java.declaredFields.first { it.getAnnotation(SerializedName::class.java)?.value == field }
                            declaredField.isAccessible = true
                            val value = declaredField.get(Candidate.candidate).toString()
                            declaredField.isAccessible = false
                            if (value.isEmpty()) {
                                return false
                            }
                        }
                    }
                }
            }
        } else if (type == TAG_CAR_INFO) {
            for (field in carFields) {
                if (Candidate.jsonDriver != null) {
                    for (item in Candidate.jsonDriver!!.keySet()) {
                        if (item == field && Candidate.taxiSettings().candidateRequiredFields!!.contains(field)) {
                            val declaredField = DriverCandidate::class.java.declaredFields.first { it.getAnnotation(SerializedName::class.java)?.value == field }
                            declaredField.isAccessible = true
                            val value = declaredField.get(Candidate.candidate).toString()
                            declaredField.isAccessible = false
                            if (value.isEmpty()) {
                                return false
                            }
                        }
                    }
                }
            }
        }
        // Types other than the two tags always pass.
        return true
    }

    fun attrsAreFilled(type: String): Boolean {
        if (type == TAG_DRIVER_INFO) {
            // Attributes count as missing only when the key is required and no attribute data is
            // present.
            if (Candidate.taxiSettings().candidateRequiredFields!!.contains("driver_attributes") && Candidate.candidateAttrs.driverAttrs?.data == null) return false
        } else if (type == TAG_CAR_INFO) {
            if (Candidate.taxiSettings().candidateRequiredFields!!.contains("car_attributes") && Candidate.candidateAttrs.carAttrs?.data == null) return false
        }
        return true
    }

}
