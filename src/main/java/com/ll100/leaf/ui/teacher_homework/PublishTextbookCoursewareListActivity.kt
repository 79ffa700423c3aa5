/*
 * The intent gives the class, schoolbook, unit, textbook and current choice. Coursewares and
 * existing homeworks for that class, schoolbook and textbook are loaded together. The coursewares
 * are split into the unit's own and the rest, and a UnitAdapter is built. The adapter's callback
 * replaces choseCoursewares whenever the choice changes. The menu button returns whatever
 * choseCoursewares holds at that moment.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.CoursewareListRequest
import com.ll100.leaf.client.HomeworkListRequest
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView

/**
 * The coursewares of one textbook to choose from, those of the filtered unit first and the others
 * after; the menu button returns the choice to PublishCoursewareContainerActivity.
 */
@Version(R.layout.activity_teacher_publish_textbook_courseware_list)
class PublishTextbookCoursewareListActivity : AccountActivity() {

    val recyclerView: RecyclerView by bindView(R.id.publish_textbook_courseware_recycler)

    lateinit var clazz: Grade2
    lateinit var schoolbook: Textbook
    lateinit var filterUnit: Unit2
    lateinit var textbook: Course2
    /**
     * Starts as the intent's choice and is replaced by the adapter's callback. It is what
     * finishWithResult returns.
     */
    private var choseCoursewares = ArrayList<MaterialSelection>()

    override fun onSessionReady(savedInstanceState: Bundle?) {
        clazz = intent.getSerializableExtra("clazz") as Grade2
        schoolbook = intent.getSerializableExtra("schoolbook") as Textbook
        filterUnit = intent.getSerializableExtra("filterUnit") as Unit2
        textbook = intent.getSerializableExtra("textbook") as Course2
        // Unchecked cast: a missing extra throws.
        choseCoursewares = intent.getSerializableExtra("choseCoursewares") as ArrayList<MaterialSelection>
        setToolbarTitle(textbook.name)
        // Set before loading, so pressing it early returns the intent's choice unchanged.
        setMenuButton("确定", View.OnClickListener { finishWithResult() })
        recyclerView.layoutManager = LinearLayoutManager(this)

        val coursewareRequest = CoursewareListRequest()
        coursewareRequest.prepare().setClazz(clazz).setSchoolbook(schoolbook).setTextbook(textbook)
        val homeworkRequest = HomeworkListRequest()
        homeworkRequest.buildMultipartBuilder().setClazz(clazz).setSchoolbook(schoolbook).setTextbook(textbook)

        Observable.zip(executeRequest(coursewareRequest), executeRequest(homeworkRequest), BiFunction { coursewares: ArrayList<Courseware2>, homeworks: ArrayList<TextbookCourseware> ->
            val (unitCoursewares, otherCoursewares) = coursewares.partition { it.unitId == filterUnit.id }
            // The "其它" section is added only when some courseware is outside the unit. Without it
            // there is one section.
            val units = if (otherCoursewares.isEmpty()) listOf(filterUnit) else listOf(filterUnit, Unit2("其它"))
            // Built inside the zip function, before the switch to the main thread. Only the
            // assignment to the list happens on the main thread.
            UnitAdapter(units, schoolbook, textbook, unitCoursewares, otherCoursewares, homeworks, choseCoursewares, this) { choseCoursewares = it }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe({
            recyclerView.adapter = it
        }, {
            alertError(it)
        })
    }

    private fun finishWithResult() {
        val data = Intent()
        data.putExtra("choseCoursewares", choseCoursewares)
        // The result code is PublishCoursewareContainerActivity.requestCode, and the choice
        // travels in "choseCoursewares".
        setResult(PublishCoursewareContainerActivity.requestCode, data)
        finish()
    }
}
