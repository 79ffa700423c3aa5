/*
 * Chooses which courseware fragment to host from the textbook's lookupBy value and places it in
 * the container. "unit_text" opens TextbookByUnitFragment, "unit" opens UnitTextFragment, and any
 * other value falls back to StudyTextbooksFragment. Each fragment receives this activity and can
 * reach the two header counters through countIndicator.
 */
package com.ll100.leaf.ui.student_study

import android.os.Bundle
import android.widget.TextView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.AccountActivity
import kotterknife.bindView

/**
 * Hosts one textbook's coursewares: by unit text, by unit, or as a flat list, as the textbook's
 * lookupBy says. The hosted fragment reports its counts to the header.
 */
@Version(R.layout.activity_textbook_by_unit_container)
class TextbookByUnitContainerActivity : AccountActivity() {
    val answerSheetCountView: TextView by bindView(R.id.textbook_by_unit_answer_sheet_count)
    val coursewareCountView: TextView by bindView(R.id.textbook_by_unit_courseware_count)

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        val schoolbook = intent.getSerializableExtra("schoolbook") as Textbook
        val textbook = intent.getSerializableExtra("textbook") as Course2
        setToolbarTitle(textbook.name)

        val fragment = when (textbook.lookupBy) {
            "unit_text" -> TextbookByUnitFragment.newInstance(schoolbook, textbook, this)
            "unit" -> UnitTextFragment.newInstance(schoolbook, textbook, this)
            else -> StudyTextbooksFragment.newInstance(schoolbook, textbook, this)
        }
        fragmentManager.beginTransaction().replace(R.id.textbook_by_unit_container, fragment).commit()
    }

    /**
     * Creates a new indicator on every call. All instances write to this activity's same two
     * views.
     */
    fun countIndicator() = CountIndicator()

    /**
     * Holds no state of its own, so the count set most recently through any instance is the one
     * shown.
     */
    inner class CountIndicator {
        fun setAnswerSheetCount(count: Int) {
            answerSheetCountView.text = "已练习: $count"
        }

        fun setCoursewareCount(count: Int) {
            coursewareCountView.text = "课件: $count"
        }
    }
}
