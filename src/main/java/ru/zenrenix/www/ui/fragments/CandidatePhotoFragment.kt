/*
 * Shows the photo views a candidate must supply, one row for each entry in
 * Candidate.taxiPhotoViews, and tracks which of them are ready. On the first init it builds a
 * PhotoTask and a CameraAngle for each photo view and registers them with the PhotoStorage
 * singleton, using the maximum photo size from the taxi settings. CustomAdapter binds each row and
 * tints the number button when the storage task with the same id has isNeedSend set. When the
 * fragment pauses, the ready tasks are written into Candidate.candidateAttrs as photo_views
 * attributes, and confirmInput checks that every photo view is ready.
 */
package ru.zenrenix.www.ui.fragments

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Attribute
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.Storage.Photo.CameraAngle
import ru.zenrenix.www.Storage.Photo.CameraAngleList
import ru.zenrenix.www.Storage.Photo.PhotoExams
import ru.zenrenix.www.Storage.Photo.PhotoStorage
import ru.zenrenix.www.Storage.Photo.PhotoTask
import ru.zenrenix.www.Storage.Photo.PhotoTaskList
import ru.zenrenix.www.ui.CandidateInfoAct
import ru.zenrenix.www.ui.PhotoDialogAct
import ru.zenrenix.www.view.SimpleButton

// Shared across fragment instances so that photo tasks survive re-creation
private val tasks = PhotoTaskList()
/**
 * Maps a task id to the row view last bound for it; like tasks, it is shared by every instance of
 * this fragment, and it is emptied when the fragment's view is destroyed.
 */
private val tasksRow = SparseArray<View>()

class CandidatePhotoFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_photoreport, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        init()
    }

    fun init() {
        // Tasks are built only while the shared list is empty, so a re-created fragment reuses the
        // existing ones. If taxiPhotoViews is null, nothing is built.
        if (tasks.isEmpty()) {
            Candidate.taxiPhotoViews?.also { photos ->
                val cameraAngles = CameraAngleList(photos.size)
                photos.onEach {
                    // Each task id is the photo view's id, and the adapter later matches storage
                    // tasks to rows by that id. A photo view with a null attrRecord throws here.
                    val cameraAngle = CameraAngle(it.id, it.attrRecord!!.name)
                    cameraAngles.add(cameraAngle)

                    tasks.add(
                            PhotoTask(
                                cameraAngle,
                                    true,
                                    false
                            )
                    )
                }

                PhotoExams().also {
                    it.maxPhotoSize = Candidate.taxiSettings().maxPhotoSize
                    it.needPlan = true
                    it.planTasks = cameraAngles
                }.also {
                    // The exam plan goes to the singleton first, then the task list. The adapter
                    // reads the singleton's tasksList to decide each row's tint.
                    PhotoStorage.getInstance().run {
                        setData(it, true)
                        refreshCandidateTaskList(tasks)
                    }
                }
            }
        }

        // This runs on every view creation, so each new view gets a fresh adapter over the same
        // photo-view list.
        Candidate.taxiPhotoViews?.also {
            view!!.findViewById<ListView>(R.id.listPhotoView).also { list ->
                list.adapter = CustomAdapter(context!!).also { adapter -> adapter.setAdapterList(it) }
            }
        }
    }

    // This is true only when the ready count equals the required count. For example, 5 photo views
    // with 4 tasks marked isNeedSend gives false.
    fun confirmInput(): Boolean {
        return readyPhotosCount() == Candidate.photoViewsSize()
    }

    private fun readyPhotosCount(): Int {
        var readyPhotos = 0

        tasks.onEach { if (it.isNeedSend) readyPhotos++ }

        return readyPhotos
    }

    // Each call starts photoViews as a new list, so repeated pauses do not add duplicates. With no
    // tasks, candidateAttrs is left untouched.
    fun fillPhotoViews() {
        if (tasks.size > 0) {
            Candidate.candidateAttrs.photoTasks = tasks
            Candidate.candidateAttrs.photoViews = ArrayList()
            tasks.onEach {
               if (it.isNeedSend) {
                   val photoView = Attribute().also { attribute ->
                       attribute.attrType = "photo_views"
                       attribute.id = it.id
                   }
                   Candidate.candidateAttrs.photoViews?.add(photoView)
               }
            }
        }
    }

    // Rebinding every row on resume makes the tints match the current task state.
    override fun onResume() {
        super.onResume()

        view!!.findViewById<ListView>(R.id.listPhotoView)?.also {
            (it.adapter as? BaseAdapter)?.notifyDataSetChanged()
        }
    }

    override fun onDestroyView() {
        tasksRow.clear()
        super.onDestroyView()
    }

    // Ready tasks are saved into the candidate attributes each time the fragment leaves the
    // foreground.
    override fun onPause() {
        fillPhotoViews()
        super.onPause()
    }

    class CustomAdapter (private val context: Context) : BaseAdapter() {
        var list = ArrayList<Attribute>()

        fun setAdapterList(arr: ArrayList<Attribute>) { this.list = arr }

        /**
         * The count comes from Candidate.taxiPhotoViews rather than from list, and it is 0 when
         * that is null.
         */
        override fun getCount(): Int = Candidate.taxiPhotoViews?.size ?: 0
        override fun getItem(position: Int): Any? = list[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup?): View {
            val view: View
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            // A recycled row keeps its ViewHolder in the view's tag, so findViewById runs only for
            // newly inflated rows.
            val holder = if (convertView == null) {
                view = inflater.inflate(R.layout.photo_report_item, null)
                ViewHolder(view).also { view.tag = it }
            } else {
                view = convertView
                convertView.tag as ViewHolder
            }

            // Row numbers are 1-based, so position 0 shows "1".
            holder.button.text = (position + 1).toString()

            Candidate.taxiPhotoViews?.also {
                holder.item.text = it[position].attrRecord!!.name

                // A recycled row may have shown a ready task: tint and text colour start over.
                holder.button.background.clearColorFilter()
                holder.button.setTextColor(holder.textColors)
                PhotoStorage.getInstance().tasksList.onEach { task ->
                    if (task.id == it[position].id && task.isNeedSend) {
                        holder.button.background.setColorFilter(ContextCompat.getColor(context, R.color.blue_main),
                            PorterDuff.Mode.SRC)
                        holder.button.setTextColor(ContextCompat.getColor(context, R.color.white_background))
                    }
                }
            }

            // Tasks were added in photo-view order, so position n pairs with taxiPhotoViews[n].
            // The row view is then recorded under that task's id.
            val task = tasks[position] as PhotoTask
            tasksRow.put(task.id, view)

            holder.button.setOnClickListener { }

            // A tap opens PhotoDialogAct for this task unless it is already sending. The context
            // is cast to CandidateInfoAct, so the adapter must be created with that activity.
            holder.button.setOnClickListener {
                if (!task.isSending) {
                    PhotoDialogAct.show(context as CandidateInfoAct, task.id)
                }
            }

            holder.image.setOnClickListener {
                if (!task.isSending) {
                    PhotoDialogAct.show(context as CandidateInfoAct, task.id)
                }
            }

            return view
        }

        inner class ViewHolder(view: View) {
            var item: TextView = view.findViewById(R.id.textPhotoView)
            var button: SimpleButton = view.findViewById(R.id.btnPhotoView)
            /**
             * These colours are captured before any tint is applied, so the bind step can restore
             * the default text colours on a recycled row.
             */
            val textColors: ColorStateList = button.textColors
            var image: ImageView = view.findViewById<AppCompatImageView>(R.id.imagePhotoEdit)
        }
    }
}
