/*
 * Stand-in for the view properties that the kotlin-android-extensions compiler plugin (gone from
 * Kotlin 2) generated for res/layout/candidate_info.xml: each one does findViewById.
 */
package kotlinx.android.synthetic.main.candidate_info

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import ru.zenrenix.www.R

val Activity.btnNext: Button get() = findViewById(R.id.btnNext)
val Activity.textRejected: TextView get() = findViewById(R.id.textRejected)
val Activity.textTop: TextView get() = findViewById(R.id.textTop)
