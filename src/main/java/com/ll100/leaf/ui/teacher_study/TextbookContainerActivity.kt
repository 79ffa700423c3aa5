/*
 * Reads the class, schoolbook and textbook from the intent and titles the toolbar with the
 * textbook's name. It then puts one of three fragments into the content area, chosen by lookupBy,
 * and passes each fragment this activity. getStudyCountView gives out the single StudyCountView,
 * which writes the published and courseware counts into the two header text views.
 */
package com.ll100.leaf.ui.teacher_study

import android.os.Bundle
import android.widget.TextView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.AccountActivity
import kotterknife.bindView

/**
 * A textbook of the teacher's study tab: its coursewares by unit module, by unit text or in one list,
 * as the textbook looks them up, with the counts of coursewares and of those already published.
 */
@Version(R.layout.activity_textbook_container)
class TextbookContainerActivity : AccountActivity() {
    val publishedCountTextView: TextView by bindView(R.id.textbook_container_published_count)
    val coursewareCountTextView: TextView by bindView(R.id.textbook_container_courseware_count)

    private val studyCountView = StudyCountView()

    override fun onSessionReady(savedInstanceState: Bundle?) {
        // All three extras are required; a missing one fails the cast to a non-null type and
        // onSessionReady throws.
        val clazz = intent.getSerializableExtra("clazz") as Grade2
        val schoolbook = intent.getSerializableExtra("schoolbook") as Textbook
        val textbook = intent.getSerializableExtra("textbook") as Course2
        setToolbarTitle(textbook.name)

        // unit picks the unit fragment and unit_text the unit text fragment. Any other value picks
        // the plain study fragment, whose factory takes clazz before the activity.
        val fragment = when (textbook.lookupBy) {
            "unit" -> TextbookUnitFragment.newInstance(schoolbook, textbook, this, clazz)
            "unit_text" -> UnitTextFragment.newInstance(schoolbook, textbook, this, clazz)
            else -> TextbookStudyFragment.newInstance(schoolbook, textbook, clazz, this)
        }
        // replace removes whatever fragment the content area held, so only one of the three is
        // ever shown.
        fragmentManager.beginTransaction().replace(R.id.textbook_container_content, fragment).commit()
    }

    fun getStudyCountView(): StudyCountView = studyCountView

    inner class StudyCountView {
        fun setPublishedCount(count: Int) {
            publishedCountTextView.text = "已布置 $count"
        }

        fun setCoursewareCount(count: Int) {
            coursewareCountTextView.text = "课件 $count"
        }
    }
}
