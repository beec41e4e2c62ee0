/*
 * Stand-in for the kotlinx.android.synthetic properties of layout activity_select_date (made by
 * a Kotlin compiler plugin that current Kotlin no longer has): each view the screen uses, looked
 * up by its id.
 */
package kotlinx.android.synthetic.main.activity_select_date

import android.app.Activity
import android.view.View
import android.widget.TimePicker
import androidx.appcompat.widget.Toolbar
import com.lorrirex.client.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)

val Activity.confirmButton: View get() = findViewById(R.id.confirmButton)

val Activity.timePicker: TimePicker get() = findViewById(R.id.timePicker)
