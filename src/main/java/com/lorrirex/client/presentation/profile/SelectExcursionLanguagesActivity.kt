/*
 * Multi-select language screen for excursion languages. The caller's preselected IDs arrive
 * through the intent extra set in start and are applied to the adapter once the list loads. Saving
 * sends every checked ID as one list, and a successful save closes the screen. A failed save only
 * closes the progress dialog.
 */
package com.lorrirex.client.presentation.profile

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import com.lorrirex.client.dto.LanguageExt
import com.lorrirex.client.rest.ApiClient
import com.lorrirex.client.utils.SP
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SelectExcursionLanguagesActivity : BaseSelectLanguageActivity() {

    override fun isMultiSelect(): Boolean = true

    /**
     * Read from the intent on each access; a missing extra yields an empty list, so nothing starts
     * checked.
     */
    private val selectedLanguages: List<Int>
        get() =
            intent.getIntegerArrayListExtra(EXTRA_SELECTED_IDS)?.toList() ?: emptyList()

    override fun initData(languageExts: MutableList<LanguageExt>) {
        super.initData(languageExts)
        adapter.swap(languageExts, selectedLanguages)
    }

    @SuppressLint("CheckResult")
    override fun saveData(selectedIDs: List<Int>) {
        val dialog = showProgress()

        val accessToken = SP.getAccessToken(this)
        val disposable =
                ApiClient.getApiService().rXupdateExcursionLanguages(accessToken, selectedIDs)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            dialog.cancel()
                            finish()
                        }, {
                            dialog.cancel()
                        })
        compositeDisposable.add(disposable)
    }

    companion object {

        private const val EXTRA_SELECTED_IDS = "extra_selected_ids"

        fun start(context: Context, selectedIDs: List<Int>) {
            Intent(context, SelectExcursionLanguagesActivity::class.java).also {
                // Copied into an ArrayList, the list type an intent extra can carry.
                it.putExtra(EXTRA_SELECTED_IDS, ArrayList(selectedIDs))
                context.startActivity(it)
            }
        }
    }
}
