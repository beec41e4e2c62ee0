/*
 * Stand-in for the kotlinx.android.synthetic properties of layout activity_find_guide_details
 * (made by a Kotlin compiler plugin that current Kotlin no longer has): each view the screen
 * uses, looked up by its id.
 */
package kotlinx.android.synthetic.main.activity_find_guide_details

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.lorrirex.client.R

val Activity.costGroup: View get() = findViewById(R.id.costGroup)

val Activity.findExcursionButton: View get() = findViewById(R.id.findExcursionButton)

val Activity.dateTimeContainer: View get() = findViewById(R.id.dateTimeContainer)
val Activity.dateTimeNextImage: View get() = findViewById(R.id.dateTimeNextImage)
val Activity.dateTimeCancel: View get() = findViewById(R.id.dateTimeCancel)
val Activity.dateTimeCurrentValue: TextView get() = findViewById(R.id.dateTimeCurrentValue)

val Activity.durationContainer: View get() = findViewById(R.id.durationContainer)
val Activity.durationNextImage: View get() = findViewById(R.id.durationNextImage)
val Activity.durationCancel: View get() = findViewById(R.id.durationCancel)
val Activity.durationCurrentValue: TextView get() = findViewById(R.id.durationCurrentValue)

val Activity.startLocationContainer: View get() = findViewById(R.id.startLocationContainer)
val Activity.startLocationNextImage: View get() = findViewById(R.id.startLocationNextImage)
val Activity.startLocationCancel: View get() = findViewById(R.id.startLocationCancel)
val Activity.startLocationCurrentValue: TextView get() = findViewById(R.id.startLocationCurrentValue)
