/*
 * Inflates the worksheet layout and wires its three buttons to methods of the hosting
 * CandidateInfoAct, so the fragment has to be attached to that activity or the casts fail on the
 * first tap. The photo button is hidden when Candidate.photoViewsSize() is 0.
 */
package ru.zenrenix.www.ui.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.ui.CandidateInfoAct

/**
 * The candidate's worksheet: opens the driver, car and photo steps. The photo step is offered only
 * when the taxi asks for photos.
 */
class WorksheetFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_worksheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.btnWorksheetDriver).setOnClickListener { (activity as CandidateInfoAct).putDriverInfo() }
        view.findViewById<View>(R.id.btnWorksheetCar).setOnClickListener { (activity as CandidateInfoAct).putCarInfo() }
        view.findViewById<View>(R.id.btnWorksheetPhoto).also {
            // Visibility is decided once, when the view is created; a later change in the photo
            // count shows only after the view is created again.
            it.visibility = if (Candidate.photoViewsSize() > 0) View.VISIBLE else View.GONE
            it.setOnClickListener { (activity as CandidateInfoAct).putPhotoInfo() }
        }
    }
}
