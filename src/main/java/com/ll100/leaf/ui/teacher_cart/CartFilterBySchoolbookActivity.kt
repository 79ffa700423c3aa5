/*
 * Has no screen logic of its own. Its companion only carries the shared result code 106.
 */
package com.ll100.leaf.ui.teacher_cart

import com.ll100.leaf.ui.common.AccountActivity

/**
 * The cart's filter by schoolbook; TextbookSelectActivity answers it with resultCode.
 */
class CartFilterBySchoolbookActivity : AccountActivity() {
    companion object {
        val resultCode = 106
    }
}
