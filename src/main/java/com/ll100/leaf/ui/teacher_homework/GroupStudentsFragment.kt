/*
 * Shows the students of one Clazz as a selectable list and lets a teacher submit the selection,
 * create a group or edit the current one, handing the results to the hosting GroupMainActivity.
 * newInstance packs the arguments that onViewReady later unpacks into fields, so the fragment has
 * to be built through it. Clicks on a row or on the select-all row change the selection held by
 * StudentSelectAdapter, and updateButtons runs after each change to pick which floating button and
 * which check icon are shown. Create and edit start activities for a result, and a matching result
 * code makes the host reload its groups.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import kotterknife.bindView
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.StudentMembership
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor
import java.io.Serializable

@Version(R.layout.fragment_student_workathon_group)
class GroupStudentsFragment: BaseFragment() {
    val studentsListView: ExpandableHeightListView by bindView(R.id.studentship_list)

    val studentEditFloatButton: FloatingDraggableActionButton by bindView(R.id.studentship_edit)

    val studentshipSelectAllLayout: RelativeLayout by bindView(R.id.teacher_item_all_layout)

    val studentSelectedFloatButton: FloatingDraggableActionButton by bindView(R.id.studentship_selected)

    val studentSelected: TextView by bindView(R.id.studentship_total_count)

    val studentAllSelected: ImageView by bindView(R.id.teacher_checked_student_item_icon)

    val studentUnSelected: ImageView by bindView(R.id.teacher_unchecked_student_item_icon)

    val studentAddFloatButton: FloatingDraggableActionButton by bindView(R.id.studentship_add)

    /**
     * Passed back to GroupMainActivity together with the selection; it stays -1 until onViewReady
     * reads it from the arguments.
     */
    private var groupId: Int = -1

    lateinit var clazz: Grade2
    lateinit var group: Clazz
    /**
     * All groups of the class; this fragment uses it only to cap how many groups may be created.
     */
    private var groups: java.util.ArrayList<Clazz> = ArrayList<Clazz>()
    /**
     * Starts as the selection passed in, is handed to the adapter, and is sent to the host on
     * submit.
     */
    private var selectedStudents = ArrayList<StudentMembership>()

    lateinit var selectStudentListAdapter: StudentSelectAdapter

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Create and edit both launch with groupRequestCode, and the host reloads its groups only
        // when the returned result code equals that same value.
        if (resultCode == GroupMainActivity.groupRequestCode()) {
            (activity as GroupMainActivity).refreshGroups()
        }
    }


    override fun onViewReady() {
        // The keys must match those written in newInstance; a missing key or a value of another
        // type makes the cast throw.
        clazz = arguments.getSerializable("clazz") as Grade2
        group = arguments.getSerializable("group") as Clazz
        groups = arguments.getSerializable("groups") as java.util.ArrayList<Clazz>
        selectedStudents.addAll(arguments.getSerializable("selectedStudents") as java.util.ArrayList<StudentMembership>)
        groupId = arguments.getInt("groupId")

        val students = group.students
        // The adapter and the click handlers below share the same students list, so a list
        // position maps straight to students[i].
        selectStudentListAdapter = StudentSelectAdapter(students, selectedStudents)
        studentsListView.adapter = selectStudentListAdapter

        studentshipSelectAllLayout.setOnClickListener { toggleAll(students) }
        studentsListView.setOnItemClickListener { parent, view, i, l -> toggleStudent(i, students) }

        studentEditFloatButton.setOnClickListener { editGroup() }
        studentSelectedFloatButton.setOnClickListener { submitSelected() }
        studentAddFloatButton.setOnClickListener { createGroup() }


        // Sets the initial icon and button state before any click happens.
        updateButtons(students)
    }

    private fun submitSelected() {
        val selected = selectStudentListAdapter.selectedStudents
        // Checks the adapter's selection; when it is empty, an alert is shown and nothing is sent
        // to the host.
        if (selected.isEmpty()) {
            userBaseActivity.showAlert("请选择学生")
            return
        }
        (activity as GroupMainActivity).selectStudents(selectedStudents, groupId)
    }

    private fun createGroup() {
        // Refuses with an alert once more than five groups exist, so GroupCreateActivity is not
        // started.
        if (groups.size > 5) {
            userBaseActivity.showAlert("最多只能创建5个分组")
            return
        }
        startActivityForResult(activity.intentFor<GroupCreateActivity>("clazz" to clazz), GroupMainActivity.groupRequestCode())
    }

    private fun editGroup() {
        startActivityForResult(activity.intentFor<GroupEditActivity>("clazz" to clazz, "group" to group), GroupMainActivity.groupRequestCode())
    }

    private fun toggleStudent(i: Int, students: List<StudentMembership>) {
        selectStudentListAdapter.toggleStudent(students[i])
        updateButtons(students)
    }

    private fun toggleAll(students: List<StudentMembership>) {
        selectStudentListAdapter.toggleStudents(students)
        updateButtons(students)
    }

    /**
     * Shows the checked icon only when every student is selected. With group id 0, an empty
     * selection offers the create button; any other group offers the edit button; any non-empty
     * selection shows only the submit button. For example, 3 of 5 students selected in group 0
     * shows the unchecked icon, only the submit button and a count of 3 / 5.
     */
    private fun updateButtons(students: List<StudentMembership>) {
        val selected = selectStudentListAdapter.selectedStudents
        if (selected.size == students.size) {
            studentAllSelected.visibility = View.VISIBLE
            studentUnSelected.visibility = View.INVISIBLE
        } else {
            studentAllSelected.visibility = View.INVISIBLE
            studentUnSelected.visibility = View.VISIBLE
        }
        if (group.id == 0L) {
            if (selected.isEmpty()) {
                studentAddFloatButton.visibility = View.VISIBLE
                studentSelectedFloatButton.visibility = View.GONE
                studentEditFloatButton.visibility = View.GONE
            } else {
                studentAddFloatButton.visibility = View.GONE
                studentSelectedFloatButton.visibility = View.VISIBLE
                studentEditFloatButton.visibility = View.GONE
            }
        } else {
            if (selected.isEmpty()) {
                studentAddFloatButton.visibility = View.GONE
                studentEditFloatButton.visibility = View.VISIBLE
                studentSelectedFloatButton.visibility = View.GONE
            } else {
                studentAddFloatButton.visibility = View.GONE
                studentEditFloatButton.visibility = View.GONE
                studentSelectedFloatButton.visibility = View.VISIBLE
            }
        }
        studentSelectedFloatButton.setBackgroundTintList(ContextCompat.getColorStateList(activity, R.color.student_theme))
        studentSelected.text = "已选中 " + selected.size + " / " + students.size + " 人"
    }

    companion object Factory {
        fun newInstance(clazz: Grade2, group: Clazz, groups: List<Clazz>, selectStudents: List<StudentMembership>, groupId: Int): GroupStudentsFragment {
            val fragment = GroupStudentsFragment()
            // The lists are cast to Serializable so the bundle can hold them, and onViewReady
            // casts them back to ArrayList.
            fragment.arguments = bundleOf("groupId" to groupId, "clazz" to clazz, "group" to group, "groups" to (groups as Serializable), "selectedStudents" to (selectStudents as Serializable))
            return fragment
        }
    }

}
