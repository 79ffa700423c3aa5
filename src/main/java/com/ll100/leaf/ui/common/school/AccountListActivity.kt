/*
 * Shows the roster of the class passed in the intent's "clazz" extra: its teachers when
 * "isTeacher" is true, otherwise its students. onSessionReady picks the branch and sends one
 * request. On the main thread, the response builds a fresh adapter for the single RecyclerView and
 * dismisses the progress dialog shown at start. The students list is kept as state, so results
 * returned from the add and detail screens patch it in place and rebuild the list without fetching
 * it again.
 */
package com.ll100.leaf.ui.common.school

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ClazzStudentshipsRequest
import com.ll100.leaf.client.ClazzTeachershipsRequest
import com.ll100.leaf.model.ClassEnrollment
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.StudentMembership
import com.ll100.leaf.model.Teacher
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import com.ll100.leaf.ui.teacher_clazz.AddStudentActivity
import com.ll100.leaf.ui.teacher_clazz.StudentDetailActivity
import android.support.v7.widget.DividerItemDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.startActivityForResult
import java.util.Date

@Version(R.layout.activity_studentship_list)
class AccountListActivity: AccountActivity() {
    companion object {
        /**
         * Checked against the result code, not the request code, in onActivityResult, so a
         * returning screen must set this as its result to trigger an in-place update.
         */
        val editStudentRequestCode = 102
    }

    var clazz: Grade2? = null
        private set
    /**
     * Holds the enrollment rows behind the student list. The adapter shows only each row's
     * student, in the same order, so a list position is also an index into this list.
     */
    var students: MutableList<ClassEnrollment> = mutableListOf()
    val accountListView: RecyclerView by bindView(R.id.studentship_list)
    val createStudentButton : FloatingDraggableActionButton by bindView(R.id.studentship_add_student)

    override fun onSessionReady(savedInstanceState: Bundle?) {
        clazz = intent.getSerializableExtra("clazz") as Grade2
        val isTeacher = intent.getBooleanExtra("isTeacher",false)
        setToolbarTitle(if (isTeacher) "" else "")
        showProgress("")

        if (isTeacher) {
            loadTeachers(clazz!!)
            createStudentButton.visibility = View.GONE
        } else {
            loadStudents(clazz!!)
            // The add button appears only when a teacher account views students. In the teacher
            // branch it stays hidden.
            if (account.isTeacher) {
                createStudentButton.visibility = View.VISIBLE
                createStudentButton.setOnClickListener {
                    startActivityForResult<AddStudentActivity>(0, "clazz" to clazz!!)
                }
            }
        }
    }

    private fun loadStudents(clazz: Grade2) {
        val req = ClazzStudentshipsRequest()
        req.buildMultipartBuilder().withClazz(clazz)
        executeRequest(req).observeOn(AndroidSchedulers.mainThread()).subscribe({resp ->
            students = resp
            setupStudentList()
        }, { e ->
            alertError(e)
        })
    }

    private fun loadTeachers(clazz: Grade2) {
        val req = ClazzTeachershipsRequest()
        req.prepare().withClazz(clazz)
        executeRequest(req).observeOn(AndroidSchedulers.mainThread()).subscribe({resp ->
            setupTeacherList(resp)
        },{e ->
            alertError(e)
        })
    }

    private fun setupStudentList() {
        var studentList: MutableList<StudentMembership> = students.map{
            it.student
        }.toMutableList()
        val studentListAdapter  = StudentListAdapter(studentList)
        accountListView.adapter = studentListAdapter
        // Passes the full enrollment at that position, not just the student, because the index
        // lines up with the mapped list built above.
        studentListAdapter.setOnItemClickListener { _, _, position -> startActivityForResult<StudentDetailActivity>(0, "studentShip" to students[position], "clazz" to clazz!!) }
        accountListView.layoutManager = LinearLayoutManager(this)
        // Runs on every rebuild, not only on first setup.
        accountListView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        dismissDialog()
    }

    private fun setupTeacherList(teacherships: List<Teachership>) {
        var teacherList: MutableList<Teacher> = teacherships.map{
            it.teacher
        }.toMutableList()
        val teacherListAdapter  = TeacherListAdapter(teacherList)
        accountListView.adapter = teacherListAdapter
        accountListView.layoutManager = LinearLayoutManager(this)
        accountListView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        dismissDialog()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A newly added student is appended locally with joinedAt set to the current time, instead
        // of reloading from the server.
        if (resultCode == AddStudentActivity.RESULT_CODE) {
            val newStudent = data!!.getSerializableExtra("student") as StudentMembership
            val newStudentShip = ClassEnrollment()
            newStudentShip.student = newStudent
            newStudentShip.joinedAt = Date()
            students.add(newStudentShip)
            setupStudentList()
        }

        if (resultCode == editStudentRequestCode) {
            val editStudent = data!!.getSerializableExtra("student") as StudentMembership
            // Matches by student id. If no row matches, nothing is replaced, but the list is still
            // rebuilt.
            val targetStudentShip = students.firstOrNull{it.student.id == editStudent.id}
            targetStudentShip?.let {
                targetStudentShip!!.student = editStudent
                // Writes the same object back at its own index. Setting student above has already
                // changed it inside the list.
                students[students.indexOf(targetStudentShip)] = targetStudentShip
            }

            setupStudentList()
        }

        // Called for every result, after any handling above.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
