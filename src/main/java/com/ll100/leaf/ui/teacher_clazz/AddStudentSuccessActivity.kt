/*
 * Shows the username and authcode of the student created by AddStudentActivity, read from the
 * "student" extra. Pressing back puts the same student into the result under RESULT_CODE, so
 * AddStudentActivity can pass it on and close.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.model.StudentMembership as Student
import com.ll100.leaf.ui.common.AccountActivity
import kotterknife.bindView

@Version(R.layout.activity_add_student_success)
class AddStudentSuccessActivity : AccountActivity() {
    val nameTextView by bindView<TextView>(R.id.add_student_success_name)
    val passworkTextView by bindView<TextView>(R.id.add_student_success_pwd)
    val authcodeTextView by bindView<TextView>(R.id.add_student_success_authcode)
    lateinit var student: Student

    override fun onSessionReady(savedInstanceState: Bundle?) {
        setToolbarTitle("")
        student = intent.getSerializableExtra("student") as Student
        nameTextView.text = student.username
        passworkTextView.text = student.authcode
        authcodeTextView.text = student.authcode
    }

    /**
     * The result has to be set before super.onBackPressed finishes the activity, or the caller
     * would not receive it.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("student", student)
        setResult(AddStudentActivity.RESULT_CODE, intent)
        super.onBackPressed()
    }
}
