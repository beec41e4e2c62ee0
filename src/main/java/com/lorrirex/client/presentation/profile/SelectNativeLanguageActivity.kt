/*
 * Single-select language screen for the user's native language. The caller passes the current
 * language ID through the intent, and once the list loads the adapter gets it as the checked item.
 * Saving sends a single ID to the server. A successful save closes the screen, while a failure
 * just closes the progress dialog.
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

class SelectNativeLanguageActivity : BaseSelectLanguageActivity() {

    override fun isMultiSelect(): Boolean = false

    /**
     * Defaults to -1 when the extra is absent.
     */
    private val selectedID: Int
        get() = intent.getIntExtra(EXTRA_SELECTED_LANGUAGE_ID, -1)

    override fun initData(languageExts: MutableList<LanguageExt>) {
        super.initData(languageExts)
        adapter.swap(languageExts, selectedID)
    }

    @SuppressLint("CheckResult")
    override fun saveData(selectedIDs: List<Int>) {
        val dialog = showProgress()

        val accessToken = SP.getAccessToken(this)
        val disposable =
                ApiClient.getApiService().rXupdateNativeLanguage(accessToken, selectedIDs.first())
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

        private const val EXTRA_SELECTED_LANGUAGE_ID = "extra_selected_language_id"

        fun start(context: Context, selectedLanguageID: Int) {
            Intent(context, SelectNativeLanguageActivity::class.java).also {
                it.putExtra(EXTRA_SELECTED_LANGUAGE_ID, selectedLanguageID)
                context.startActivity(it)
            }
        }
    }
}
