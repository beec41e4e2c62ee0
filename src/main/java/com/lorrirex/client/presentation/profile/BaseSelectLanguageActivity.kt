/*
 * Shows a list of languages loaded from the server and lets subclasses choose single or multiple
 * selection and how the chosen IDs are saved. onCreate builds the view and creates the adapter
 * with isMultiSelect(), then calls loadLanguage. loadLanguage delivers the result to initData on
 * the main thread, and subclasses override initData to fill the adapter after calling super. The
 * save button passes the adapter's selected IDs to saveData only when at least one is chosen. Each
 * request goes into compositeDisposable, which onDestroy disposes.
 */
package com.lorrirex.client.presentation.profile

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.graphics.Rect
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrirex.client.R
import com.lorrirex.client.dto.LanguageExt
import com.lorrirex.client.presentation.profile.widget.LanguagesAdapter
import com.lorrirex.client.rest.ApiClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

abstract class BaseSelectLanguageActivity : AppCompatActivity() {

    protected lateinit var adapter: LanguagesAdapter
    private lateinit var marginItemDecoration: MarginItemDecoration
    protected lateinit var saveButton: View
    /**
     * Holds the requests started here and in subclasses, which add their save requests to it, so
     * onDestroy can dispose them together.
     */
    protected val compositeDisposable = CompositeDisposable()

    abstract fun isMultiSelect(): Boolean

    protected abstract fun saveData(selectedIDs: List<Int>)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_new_select_language)

        saveButton = findViewById(R.id.btn_save)
        saveButton.setOnClickListener(onClickSave)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // isMultiSelect is read here during onCreate, so subclasses must answer it without
        // depending on loaded data.
        adapter = LanguagesAdapter(this, isMultiSelect())

        val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
        recyclerView.adapter = adapter
        marginItemDecoration = MarginItemDecoration(resources.getDimensionPixelSize(R.dimen.margin_bottom))
        recyclerView.addItemDecoration(marginItemDecoration)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        loadLanguage()
    }

    @SuppressLint("CheckResult")
    private fun loadLanguage() {
        // On success the dialog closes and the list goes to initData; on error the dialog only
        // closes, so initData never runs and the list stays empty.
        val dialog = showProgress()

        val disposable = ApiClient.getLanguagesRX().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ languages ->
                    dialog.cancel()
                    initData(languages) }, { dialog.cancel() }
                )
        compositeDisposable.add(disposable)
    }

    override fun onDestroy() {
        // Disposing first stops pending callbacks from cancelling dialogs or touching views of a
        // destroyed activity.
        compositeDisposable.dispose()
        super.onDestroy()
    }

    protected open fun initData(languageExts: MutableList<LanguageExt>) {
        // INVISIBLE hides the button when no languages came back but keeps its space in the
        // layout.
        saveButton.visibility = if (languageExts.isEmpty()) View.INVISIBLE else View.VISIBLE
        // Marks the row that gets the bottom margin: for 5 languages this is 4, and an empty list
        // gives -1, the value of RecyclerView.NO_POSITION.
        marginItemDecoration.positionLastItem = languageExts.size - 1
    }

    /**
     * Initialized with the instance, so it already exists when onCreate attaches it; an empty
     * selection is ignored without any message.
     */
    private val onClickSave = View.OnClickListener {
        val selectedIDs = adapter.getSelectedIDs()
        if (selectedIDs.isNotEmpty()) {
            saveData(selectedIDs)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * The dialog is indeterminate and cannot be dismissed by the user, so callers must cancel it
     * on both success and error.
     */
    protected fun showProgress(): ProgressDialog =
            ProgressDialog.show(this, null, getString(R.string.sending), true).apply {
                setCancelable(false)
            }

    /**
     * Sets a bottom offset of marginLastItem pixels only for the row at positionLastItem; other
     * rows get no offset from this decoration.
     */
    private class MarginItemDecoration(private val marginLastItem: Int) : RecyclerView.ItemDecoration() {

        /**
         * Позиция, у которой нужно добавить отступы.
         */
        var positionLastItem: Int = RecyclerView.NO_POSITION

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)

            if (position == positionLastItem) {
                outRect.bottom = marginLastItem
            }
        }
    }
}
