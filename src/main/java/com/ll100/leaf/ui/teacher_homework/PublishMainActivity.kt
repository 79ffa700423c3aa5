/*
 * A teacher's screen for previewing and publishing a homework assignment for one class. It reads
 * the class, teachership, subject, preselected students and chosen courseware from the launching
 * intent, then loads the class roster and fills the student count, dates, stage and courseware
 * list. Students and courseware are edited in child activities whose results are merged back in
 * onActivityResult. Publishing checks both lists, sends a single request built from all the screen
 * state, then tracks the result, broadcasts an event and offers to finish or jump to the class
 * list.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import kotterknife.bindView
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ClazzStudentshipsRequest
import com.ll100.leaf.client.WorkathonRequest
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.model.ClassEnrollment
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.EventTrackable
import com.ll100.leaf.model.StudentMembership
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivityForResult
import org.joda.time.DateTime
import java.io.Serializable

@Version(R.layout.activity_teacher_workathon_preview)
class PublishMainActivity : AccountActivity() {

    lateinit var clazz: Grade2
    /**
     * Filled in place and never reassigned, so the same list is what is sent when publishing and
     * what is passed to the group picker.
     */
    private val selectedStudents: ArrayList<StudentMembership> = arrayListOf()
    private var coursewareAdapter: CoursewareListAdapter? = null
    var teachership: Teachership? = null
        private set
    var subject: Subject2? = null
        private set
    private var choseCoursewares: ArrayList<MaterialSelection> = arrayListOf()
    /**
     * Starts at -1 until the group picker returns one, and is passed back when the student row is
     * tapped again.
     */
    private var groupId: Int = -1
    private var publishedTime: DateTime = DateTime.now()
    private var deadlineTime: DateTime = DateTime.now()
    /**
     * Stage code sent with the request; it holds the values of Workathon.stages, not the names
     * shown on screen.
     */
    private var category: String = "home"

    companion object {
        /**
         * Request codes for the two child screens; onActivityResult picks its branch by comparing
         * resultCode with these values.
         */
        val coursewareRequestCode = 0
        val studentRequestCode = 1
    }

    val studentItem: RelativeLayout by bindView(R.id.teacher_workathon_preview_student_item)
    val publishedTimeItem: RelativeLayout by bindView(R.id.teacher_workathon_preview_published_time_item)
    val clazzTextView: TextView by bindView(R.id.teacher_workathon_preview_student_item_clazz)
    val studentNumberTextView: TextView by bindView(R.id.teacher_workathon_preview_student_item_number)
    val publishedTimeTextView: TextView by bindView(R.id.teacher_workathon_preview_published_time_item_time)
    val remarkEditText: EditText by bindView(R.id.teacher_workathon_preview_remark)
    val coursewareListView: ExpandableHeightListView by bindView(R.id.teacher_workathon_preview_list)
    val deadlineTimeItem by bindView<RelativeLayout>(R.id.teacher_workathon_preview_deadline_item)
    val deadlineTextView by bindView<TextView>(R.id.teacher_workathon_preview_deadline_item_time)
    val stageItem by bindView<RelativeLayout>(R.id.teacher_workathon_preview_student_stage_item)
    val stageTextView by bindView<TextView>(R.id.teacher_workathon_preview_student_item_stage_text)

    override fun onSessionReady(savedInstanceState: Bundle?) {
        setToolbarTitle("预览作业")
        setMenuButton("发布", View.OnClickListener { publishWorkathon() })

        clazz = intent.getSerializableExtra("clazz") as Grade2
        teachership = intent.getSerializableExtra("teachership") as? Teachership
        subject = intent.getSerializableExtra("subject") as? Subject2

        // The local name hides the field, so the field is updated through this.selectedStudents; a
        // missing extra adds nothing.
        val selectedStudents = intent.getSerializableExtra("selectedStudents") as? ArrayList<StudentMembership>
        this.selectedStudents.addAll(selectedStudents ?: emptyList())

        clazzTextView.text = clazz.fullname

        // Runs asynchronously; the student count and the student row's click handler are set only
        // once the roster arrives.
        loadStudents(clazz)

        // 日期
        refreshPublishedTime()
        setDefaultDeadline()

        stageItem.setOnClickListener {
            val dict = Workathon.stages
            val categoryNames = dict.keys.toTypedArray()
            AlertDialog.Builder(this@PublishMainActivity)
                    .setItems(categoryNames) { dialog, which ->
                        val categoryName = categoryNames.get(which).toString()
                        stageTextView.text = categoryName
                        stageTextView.setTextColor(ContextCompat.getColor(this@PublishMainActivity, R.color.dark_gray))
                        // The chosen display name is mapped back to its code through the same
                        // dictionary that supplied the names.
                        category = dict.get(categoryName).toString()
                    }
                    .show()
        }

        // Resets the default stage after the listener is set, so the label and the code agree
        // before anything is picked.
        category = "home"
        stageTextView.text = "课后"

        this.publishedTimeItem.setOnClickListener {
            // The earliest selectable date is today; the picked value is midnight of that day, not
            // the current time.
            showDatePickerFor(publishedTime, DateTime.now()) {
                publishedTime = it
                refreshPublishedTime()
            }
        }

        this.deadlineTimeItem.setOnClickListener {
            // The deadline cannot fall before the published date, but only the date is limited;
            // the hour and minute are not checked.
            showTimePickerFor(deadlineTime, publishedTime) {
                deadlineTime = it
                refreshDeadlineText()
            }
        }

        choseCoursewares = intent.getSerializableExtra("choseCoursewares") as? ArrayList<MaterialSelection> ?: arrayListOf()
        coursewareAdapter = CoursewareListAdapter(choseCoursewares)

        coursewareListView.isExpanded = true
        coursewareListView.setOnItemLongClickListener { parent, view, position, id ->
            confirmDialog("提示", "是否删除本条作业", "是", "否").subscribe({
                choseCoursewares.removeAt(position)
                coursewareAdapter!!.notifyDataSetChanged()
            })
            // Returning true consumes the long press so it does not also count as a normal click.
            true
        }

        coursewareListView.setAdapter(coursewareAdapter)
        val listFootView = LayoutInflater.from(this).inflate(R.layout.teacher_workathon_preview_courseware_list_footview, null) as LinearLayout
        listFootView.setOnClickListener {
            startActivityForResult<PublishCoursewareContainerActivity>(coursewareRequestCode,
                    "clazz" to clazz,
                    "subject" to (subject ?: teachership?.subject),
                    "choseCoursewares" to choseCoursewares)
        }
        coursewareListView.addFooterView(listFootView)

        // 尚未选择作业时自动打开作业选择页面
        if (choseCoursewares.isEmpty()) {
            // The half-second delay lets the screen finish showing before the picker opens on top
            // of it.
            Handler().postDelayed({ listFootView.callOnClick() }, 500)
        }
    }

    /**
     * Picks a date first, then a time on that date; the time dialog starts at the hour and minute
     * of c in 24-hour mode.
     */
    private fun showTimePickerFor(c: DateTime, time: DateTime?, onPicked: (DateTime) -> Unit) {
        showDatePickerFor(c, time) { date ->
            TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                val time = date.withTime(hourOfDay, minute, 0, 0)
                onPicked(time)
            }, c.hourOfDay, c.minuteOfHour, true)
                    .show()
        }
    }

    private fun showDatePickerFor(time: DateTime, time1: DateTime?, function: (DateTime) -> Unit) {
        val dialog = DatePickerDialog(
                this,
                DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    function(DateTime(year, month + 1, dayOfMonth, 0, 0))
                },
                time.year, time.monthOfYear - 1, time.dayOfMonth
        )
        if (time1 != null) {
            dialog.datePicker.minDate = time1.millis
        }
        dialog.show()
    }

    private fun setDefaultDeadline() {
        // Tomorrow at 12:00, moved to Monday if that lands on a weekend. For example, on a Friday
        // tomorrow is Saturday (6), plus 2 days gives Monday 12:00; on a Saturday tomorrow is
        // Sunday (7), plus 1 day gives Monday.
        var time = DateTime.now().plusDays(1).withTime(12, 0, 0, 0)
        when (time.dayOfWeek) {
            6 -> time = time.plusDays(2)
            7 -> time = time.plusDays(1)
        }
        this.deadlineTime = time

        refreshDeadlineText()
    }

    private fun refreshPublishedTime() {
        publishedTimeTextView.text = DisplayFormat.formatDate(publishedTime.toDate(), DisplayFormat.getDatePattern())
    }

    private fun refreshDeadlineText() {
        deadlineTextView.text = DisplayFormat.formatDateChina(deadlineTime.toDate(), DisplayFormat.getDateTimePattern())
    }

    private fun loadStudents(clazz: Grade2) {
        val request = ClazzStudentshipsRequest()
        request.buildMultipartBuilder().withClazz(clazz)
        executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { bindStudents(it) }, Consumer<Throwable> { alertError(it) })
    }

    private fun bindStudents(classEnrollments: List<ClassEnrollment>) {
        // Each enrollment is reduced to its student, so this list is the whole class roster.
        val classStudents: List<StudentMembership> = classEnrollments.map { it.student}

        // With no preselected students the whole class is selected. Otherwise the group picker
        // opens at once with group 0 so the preset selection can be confirmed.
        if (selectedStudents.isEmpty()) {
            selectedStudents.addAll(classStudents)
        } else {
            openGroupPicker(classStudents, 0)
        }

        studentNumberTextView.text = "" + selectedStudents.size

        // Reopens the picker with the last groupId that the picker returned.
        studentItem.setOnClickListener { view -> openGroupPicker(classStudents, groupId) }
    }

    private fun openGroupPicker(classStudents: List<StudentMembership>, groupId: Int) {
        startActivityForResult<GroupMainActivity>(
                studentRequestCode,
                "clazz" to clazz,
                "students" to classStudents,
                "selectedStudents" to selectedStudents,
                "groupId" to groupId
        )
    }

    fun publishWorkathon() {
        // Students are checked before courseware, so when both lists are empty only the student
        // alert is shown.
        if (selectedStudents.size == 0) {
            showAlert("尚未选择学生")
            return
        }

        if (choseCoursewares.size == 0) {
            showAlert("尚未选择作业")
            return
        }

        showProgress("正在发布作业，请稍后")
        val helloStudyRequest = WorkathonRequest()
        val builder = helloStudyRequest.buildMultipartBuilder()
                .setClazz(clazz)
                .expandEndpoint(remarkEditText.text.toString())

        builder.setPublishedOn(publishedTime)
                .setDeadlineAt(deadlineTime)
                .setStage(category)
                .setHomeworks(choseCoursewares)
                .setStudents(selectedStudents)

        executeRequest(helloStudyRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Workathon> {
                    dismissDialog()
                    onHelloStudyPublished(it)

                    // 针对该Clazz可以有后续操作
                    PublishSuccessDialog(this@PublishMainActivity).showForClazz(clazz, choseCoursewares, { finish() }, {
                        openClazzList()
                    })
                }, Consumer<Throwable> { alertError(it) })
    }

    fun onHelloStudyPublished(workathon: Workathon) {
        // Sends one tracking event for each homework, carrying the workathon, the homework and its
        // courseware.
        for (homework in workathon.homeworks) {
            mixpanel.track("老师布置作业项", workathon as EventTrackable, homework as EventTrackable, homework.courseware as EventTrackable)
        }

        // 通知其他活动
        EventBus.getDefault().post(WorkathonPublishedEvent())
    }

    fun openClazzList() {
        startActivity(intentFor<ClazzListActivity>(
                "choseCoursewares" to choseCoursewares,
                "publishedTeachership" to teachership,
                "filterBySubject" to ((subject ?: teachership?.subject) as Serializable)
        ))
        // Finishes this screen so back navigation from the class list does not return to the
        // published preview.
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Screens that return no data leave the current selection untouched.
        if (intent == null) {
            return
        }
        if (resultCode == coursewareRequestCode) {
            // Clears and refills the existing list rather than replacing the field, so every
            // holder of this list object sees the new selection.
            choseCoursewares.clear()
            choseCoursewares.addAll(intent.getSerializableExtra("choseCoursewares") as List<MaterialSelection>)
            coursewareAdapter!!.notifyDataSetChanged()
        }

        if (resultCode == studentRequestCode) {
            selectedStudents.clear()
            selectedStudents.addAll(intent.getSerializableExtra("selectedStudents") as List<StudentMembership>)
            // Defaults to -1 when the picker returns no group.
            groupId = intent.getIntExtra("groupId", -1)

            studentNumberTextView.text = "" + selectedStudents.size
        }
    }

}
