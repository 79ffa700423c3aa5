/*
 * Edits the filter for the teacher's wrong-question list. It starts from the selections passed in
 * the launching intent, shows each one in its row, and lets the user change them. Schoolbook,
 * courseware and category are picked in child activities whose answers come back through
 * onActivityResult. Time, wrong percent and sort are picked from in-place dialogs. The menu button
 * sends every current selection back to the caller. The mutable fields below are the shared state
 * that the click handlers, the dialogs and onActivityResult all read and overwrite.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.model.Subject2 as Subject
import com.ll100.leaf.model.Textbook2
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.courseware.SchoolbookActivity
import kotterknife.bindView
import org.jetbrains.anko.intentFor

@Version(R.layout.activity_teacher_filter)
class FilterMainActivity : AccountActivity() {

    /**
     * onActivityResult uses these codes to tell which child activity returned, so each code must
     * stay distinct.
     */
    companion object {
        val SCHOOLBOOK_REQUEST_CODE = 101
        val UNIT_REQUEST_CODE = 102
        val CATEGORY_REQUEST_CODE = 103
    }

    /**
     * In each pair, first is the value that is stored and returned, and second is the text shown.
     * The dialogs list the seconds and store the first at the chosen index, so both must keep the
     * same order; picking index 1 of timeOptions stores "7".
     */
    val timeOptions = listOf("1" to "", "7" to "", "30" to "", "180" to "")
    val wrongPercentOptions = listOf("10" to "", "20" to "", "30" to "", "40" to "", "50" to "")
    val sortOptions = listOf("created_at" to "", "clazz_wrong_percent" to "")

    /**
     * These are set from the launching intent before any click handler or view update reads them.
     * The intent must carry both extras, because the plain casts below throw if an extra is
     * missing.
     */
    lateinit var subject: Subject
    lateinit var schoolbook: Schoolbook
    /**
     * These four levels of the courseware tree are sent to FilterCoursewareActivity together and
     * replaced together when it returns.
     */
    var unitModule: Textbook2? = null
    var unit: Unit2? = null
    var textbook: Course2? = null
    var courseware: Courseware2? = null
    /**
     * Null means nothing is chosen; otherwise the value is the first element of one of the option
     * pairs.
     */
    var time: String? = null
    var wrongPercent: String? = null
    var category: QuestionCategory? = null
    var sort: String? = null

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setToolbarTitle("")

        subject = intent.getSerializableExtra("subject") as Subject
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        // The safe casts leave these as null when the extra is absent, unlike subject and
        // schoolbook above.
        unitModule = intent.getSerializableExtra("unitModule") as? Textbook2
        unit = intent.getSerializableExtra("unit") as? Unit2
        textbook = intent.getSerializableExtra("textbook") as? Course2
        courseware = intent.getSerializableExtra("courseware") as? Courseware2
        time = intent.getStringExtra("time")
        wrongPercent = intent.getStringExtra("wrongPercent")
        category = intent.getSerializableExtra("category") as? QuestionCategory
        sort = intent.getStringExtra("sort")


        // Puts every selection except subject into the result under the same keys the launching
        // intent used, so the caller can read them back the same way.
        setMenuButton("") {
            val intent = Intent()
            intent.putExtra("schoolbook", schoolbook)
            intent.putExtra("unitModule", unitModule)
            intent.putExtra("unit", unit)
            intent.putExtra("textbook", textbook)
            intent.putExtra("courseware", courseware)
            intent.putExtra("time", time)
            intent.putExtra("wrongPercent", wrongPercent)
            intent.putExtra("category", category)
            intent.putExtra("sort", sort)
            setResult(RESULT_CANCELED, intent)

            finish()
        }

        this.schoolbookTextView.text = schoolbook.fullname
        // Show the name of the most specific selection that is set
        this.coursewareTextView.text = unitModule?.name ?: unit?.name ?: textbook?.name ?: courseware?.name ?: ""

        // Finds the label by its stored key. A null or unknown key yields null text, so the row
        // stays blank; a time of "30" shows the third option's label.
        this.timeTextView.text = timeOptions.firstOrNull { it.first == time }?.second
        this.wrongPercentTextView.text = wrongPercentOptions.firstOrNull { it.first == wrongPercent }?.second
        this.categoryTextView.text = category?.name ?: ""
        this.sortTextView.text = sortOptions.firstOrNull { it.first == sort }?.second


        // Each child activity gets the current selection so it can start from it. Its answer
        // arrives in onActivityResult under this request code.
        schoolbookLayout.setOnClickListener {
            startActivityForResult(intentFor<SchoolbookActivity>("schoolbook" to schoolbook, "subject" to subject), SCHOOLBOOK_REQUEST_CODE)
        }

        // All four courseware levels go out so the picker can place the current choice at whatever
        // level it was made.
        coursewareLayout.setOnClickListener {
            startActivityForResult(intentFor<FilterCoursewareActivity>("schoolbook" to schoolbook, "unitModule" to unitModule, "unit" to unit, "textbook" to textbook, "courseware" to courseware), UNIT_REQUEST_CODE)
        }

        categoryLayout.setOnClickListener {
            startActivityForResult(intentFor<FilterCategoryActivity>("schoolbook" to schoolbook, "category" to category), CATEGORY_REQUEST_CODE)
        }

        timeLayout.setOnClickListener {
            AlertDialog.Builder(this)
                    .setTitle("")
                    .setItems(timeOptions.map { it.second }.toTypedArray()) { _, i ->
                        time = timeOptions[i].first
                        // The index i refers to the same list that built the labels, so the stored
                        // key and the shown label always come from one pair.
                        timeTextView.text = timeOptions[i].second
                    }
                    .show()
        }

        wrongPercentLayout.setOnClickListener {
            AlertDialog.Builder(this)
                    .setTitle("")
                    .setItems(wrongPercentOptions.map { it.second }.toTypedArray()) { _, i ->
                        wrongPercent = wrongPercentOptions[i].first
                        wrongPercentTextView.text = wrongPercentOptions[i].second
                    }
                    .show()
        }

        sortLayout.setOnClickListener {
            AlertDialog.Builder(this)
                    .setTitle("")
                    .setItems(sortOptions.map { it.second }.toTypedArray()) { _, i ->
                        sort = sortOptions[i].first
                        sortTextView.text = sortOptions[i].second
                    }
                    .show()
        }

    }

    /**
     * resultCode is not checked here, so any returned intent that has data replaces the selection
     * for its request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == SCHOOLBOOK_REQUEST_CODE && data != null) {
            schoolbook = data.getSerializableExtra("schoolbook") as Schoolbook
            schoolbookTextView.text = schoolbook.fullname
        }

        if (requestCode == UNIT_REQUEST_CODE && data != null) {
            // All four levels are overwritten together, so any level the picker leaves out becomes
            // null.
            unitModule = data.getSerializableExtra("unitModule") as? Textbook2
            unit = data.getSerializableExtra("unit") as? Unit2
            textbook = data.getSerializableExtra("textbook") as? Course2
            courseware = data.getSerializableExtra("courseware") as? Courseware2
            coursewareTextView.text = unitModule?.name ?: unit?.name ?: textbook?.name ?: courseware?.name ?: ""
        }

        if (requestCode == CATEGORY_REQUEST_CODE && data != null) {
            // A result without a category extra clears the category and blanks its row.
            category = data.getSerializableExtra("category") as? QuestionCategory
            categoryTextView.text = category?.name ?: ""
        }

    }


    /**
     * Each view is looked up by its id in the activity's layout when it is first used.
     */
    val schoolbookTextView: TextView by bindView(R.id.schoolbook_value)
    val schoolbookLayout: RelativeLayout by bindView(R.id.schoolBook_layout)
    val coursewareTextView: TextView by bindView(R.id.courseware_value)
    val coursewareLayout: RelativeLayout by bindView(R.id.courseware_layout)


    val timeTextView: TextView by bindView(R.id.time_value)
    val timeLayout: RelativeLayout by bindView(R.id.time_layout)


    val wrongPercentTextView: TextView by bindView(R.id.wrong_percent_value)
    val wrongPercentLayout: RelativeLayout by bindView(R.id.wrong_percent_layout)

    val categoryTextView: TextView by bindView(R.id.category_value)
    val categoryLayout: RelativeLayout by bindView(R.id.category_layout)

    val sortTextView: TextView by bindView(R.id.sort_value)
    val sortLayout: RelativeLayout by bindView(R.id.sort_layout)

}
