/*
 * Pairs a group label with the list of question categories filed under it.
 */
package com.ll100.leaf.model

import java.util.ArrayList

class CategoryGroup(
    val group: String,
    val categories: ArrayList<QuestionCategory>
)
