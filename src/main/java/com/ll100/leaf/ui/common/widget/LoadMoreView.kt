/*
 * Points the adapter library's load-more footer at this app's layout and at the child ids for its
 * loading, failed and ended states.
 */
package com.ll100.leaf.ui.common.widget

import com.ll100.bang_chinese.R

class LoadMoreView : com.chad.library.adapter.base.loadmore.LoadMoreView() {

    override fun getLayoutId(): Int {
        return R.layout.load_more_view
    }

    override fun getLoadingViewId(): Int {
        return R.id.load_more_loading_view
    }

    override fun getLoadFailViewId(): Int {
        return R.id.load_more_load_fail_view
    }

    override fun getLoadEndViewId(): Int {
        return R.id.load_more_load_end_view
    }
}
