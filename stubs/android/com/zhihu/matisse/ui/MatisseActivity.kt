// Stand-in for Matisse's picker screen: there is no gallery here, so it returns at once the files a test has set in
// pickedPaths (up to the selection limit), or a cancel when none is set.
package com.zhihu.matisse.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.zhihu.matisse.Matisse

class MatisseActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val picked = pickedPaths.take(Matisse.SelectionCreator.maxSelectable)
        if (picked.isEmpty()) {
            setResult(RESULT_CANCELED)
        } else {
            // Returns only the paths, without the library's extra of picked URIs.
            setResult(RESULT_OK, Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, ArrayList(picked)))
        }
        finish()
    }

    companion object {
        var pickedPaths: List<String> = emptyList()
    }
}
