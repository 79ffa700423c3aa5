/*
 * Base fragment that builds its view once and reuses it across onCreateView calls, detaching it
 * from its old parent each time. retainInstance keeps the instance across host re-creation, and
 * viewInitialized limits onFirstViewCreated to the first view creation while onViewReady runs on
 * every one. setUserVisibleHint drives onShow and onHide once the view exists and calls
 * onUserVisible on every visible hint; page analytics bracket onResume and onPause.
 */
package com.ll100.leaf.ui.common

import android.app.Fragment
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.avos.avoscloud.AVAnalytics
import com.ll100.annotation.VersionResolver
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Account
import com.ll100.leaf.ui.common.account.AccountInvalidException
import kotterknife.bindView

abstract class BaseFragment : Fragment() {

    private var viewInitialized = false
    /**
     * Cached root view, reused rather than inflated again.
     */
    private var view: View? = null
    private var visibleToUser: Boolean = false
    /**
     * Set in onCreate and again in every onCreateView, so a retained fragment points to its
     * current host activity.
     */
    lateinit var userBaseActivity: AccountActivity

    val toolbar: Toolbar? by bindView(R.id.toolbar)

    val user: Account
        get() = userBaseActivity.studentAccount

    val currentAccount: Account
        get() = userBaseActivity.teacherAccount

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        // The host activity must be an AccountActivity; any other host fails this cast.
        userBaseActivity = activity as AccountActivity
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        userBaseActivity = activity as AccountActivity
        if (!viewInitialized) {
            createView()
        } else {
            // The reused view may still be attached to the previous container; removing it lets
            // the framework add it again.
            val viewGroup = view!!.parent as? ViewGroup
            viewGroup?.removeView(view)
        }
        // Null when findVersion gives no layout and createView is not overridden.
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!viewInitialized) {
            onFirstViewCreated()
            viewInitialized = true
        }
        super.onViewCreated(view, savedInstanceState)
        try {
            onViewReady()
        } catch (e: AccountInvalidException) {
            userBaseActivity.handleError(e)
        }

        // Handles a visible hint that came before the view existed, when setUserVisibleHint could
        // not call onShow.
        if (visibleToUser) {
            onShow()
        }
    }

    protected fun isViewInitialized(): Boolean {
        return viewInitialized
    }

    protected open fun createView() {
        VersionResolver.findVersion(this)?.let { inflateView(it) }
    }

    protected fun inflateView(i: Int) {
        // Inflated with no parent, so the root's layout params from XML are not resolved against a
        // container.
        view = LayoutInflater.from(userBaseActivity).inflate(i, null)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        this.visibleToUser = isVisibleToUser
        // Example: a true hint before view creation only stores the flag and calls onUserVisible;
        // onShow follows later in onViewCreated.
        if (viewInitialized && isVisibleToUser) {
            onShow()
        }

        if (viewInitialized && !isVisibleToUser) {
            onHide()
        }

        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            onUserVisible()
        }
    }

    override fun onPause() {
        super.onPause()
        // The fragment's simple class name is the page name, matching onFragmentStart in onResume.
        AVAnalytics.onFragmentEnd(javaClass.simpleName)
    }

    override fun onResume() {
        super.onResume()
        AVAnalytics.onFragmentStart(javaClass.simpleName)
    }

    protected open fun onViewReady() {}

    protected fun setToolbarTitle(title: String) {
        toolbar!!.title = title
    }

    protected open fun onFirstViewCreated() {

    }

    protected open fun onShow() {

    }

    protected open fun onHide() {

    }

    protected open fun onUserVisible() {

    }


}
