/*
 * Shows the admission conditions screen. init blocks touches behind a spinner, may recreate the
 * candidate, registers this activity with Candidate and requests settings from the server. The
 * public stopProgressBar then fills in the conditions text and restores touch input. The Next
 * button opens the candidate info screen and stays disabled until the agreement box is checked.
 */
package ru.zenrenix.www.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView

import ru.zenrenix.www.Core
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Candidate

class ConditionOfAdmissionAct : AppCompatActivity() {


    class ConditionOfAdmission {
        companion object {
            /**
             * Returns false instead of throwing when no activity can handle the intent.
             */
            @JvmStatic
            fun show(context: Context): Boolean {
                try {
                    context.startActivity(Intent(context, ConditionOfAdmissionAct::class.java))
                } catch (e: ActivityNotFoundException) {
                    return false
                }

                return true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so the inflated layout uses
        // it.
        setTheme(Preferences.getTheme())
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.hide()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_condition_admission)
        init()
    }

    fun stopProgressBar() {
        val progress = findViewById<ProgressBar>(R.id.progressBar)
        progress.visibility = View.GONE
        val textCondition = findViewById<TextView>(R.id.textCondition)
        // An empty manual from the server settings falls back to the bundled default text.
        textCondition.text = if (Candidate.taxiSettings().manual.length > 0)
            Candidate.taxiSettings().manual
        else
            Core.getString(R.string.default_condition)

        // Undoes the touch block that startProgressBar sets.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    fun init() {
        startProgressBar()

        val textCondition = findViewById<TextView>(R.id.textCondition)
        // Stays empty until stopProgressBar fills it.
        textCondition.text = ""


        // Only a candidate with a positive id is recreated; an id of 0 or below keeps the current
        // one.
        if (Candidate.candidate.id > 0)
            Candidate.reCreateCandidate()

        Candidate.setConditionAct(this)
        Candidate.getSettingsFromServer()

        findViewById<CheckBox>(R.id.checkAgreement).isChecked = false
        // Each click copies the checkbox state to Next, so unchecking disables it again.
        findViewById<CheckBox>(R.id.checkAgreement).setOnClickListener {
            val btnNext = findViewById<Button>(R.id.btnNext)
            val checkAgreement = findViewById<CheckBox>(R.id.checkAgreement)
            btnNext.isEnabled = checkAgreement.isChecked
        }

        findViewById<TextView>(R.id.textTop).setOnClickListener {
            super.onBackPressed()
        }

        findViewById<Button>(R.id.btnNext).isEnabled = false
        findViewById<Button>(R.id.btnNext).setOnClickListener {
            CandidateInfoAct.CandidateInfo.show(this) }

        // The back arrow is added only above KitKat (API 19).
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT)
            findViewById<TextView>(R.id.textTop).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_back, 0, 0, 0)

    }

    private fun startProgressBar() {
        val progress = findViewById<ProgressBar>(R.id.progressBar)
        progress.isIndeterminate = true
        progress.visibility = View.VISIBLE
        // Using the same value as flags and mask turns on only FLAG_NOT_TOUCHABLE, blocking all
        // touches until stopProgressBar clears it.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
    }
}
