package com.lorrirex.client.fragments.base

import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Fragment counterpart of BaseActivity. Subclasses assign loading and swipeRefreshLayout; either
 * one may stay null. Written in Kotlin so that a Kotlin subclass can override [menu] as a
 * property.
 */
abstract class BaseFragment : Fragment() {

    @JvmField
    var loading: ProgressBar? = null

    @JvmField
    var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Menu resource added to the options menu once the subclass calls setHasOptionsMenu(true).
     * 0 adds no items.
     */
    protected open val menu: Int
        get() = 0

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (this.menu != 0) {
            inflater.inflate(this.menu, menu)
        }
    }

    /**
     * Only the indicators that were assigned are updated.
     */
    fun beginLoading() {
        loading?.visibility = View.VISIBLE
        swipeRefreshLayout?.isRefreshing = true
    }

    fun stopLoading() {
        loading?.visibility = View.GONE
        swipeRefreshLayout?.isRefreshing = false
    }
}
