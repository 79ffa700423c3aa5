/*
 * Renames one student in a class. The student and class arrive as intent extras, the field starts
 * with the current name, and the toolbar menu button sends the update. On success the student
 * returned by the request goes back with AccountListActivity.editStudentRequestCode as the result
 * code and the screen closes, which is the result StudentDetailActivity looks for.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ClazzStudentUpdate
import com.ll100.leaf.model.Grade2 as Clazz
import com.ll100.leaf.model.StudentMembership as Student
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.school.AccountListActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView as id

@Version(value = R.layout.activity_user_name)
class UpdateStudentNameActivity : AccountActivity() {

    lateinit var student: Student
    lateinit var clazz: Clazz
    val changeNameEditText by id<EditText>(R.id.user_change_name_et)

    override fun onSessionReady(savedInstanceState: Bundle?) {
        // Both extras are cast without checks, so the caller must supply "student" and "clazz".
        student = intent.getSerializableExtra("student") as Student
        clazz = intent.getSerializableExtra("clazz") as Clazz
        setToolbarTitle("")
        changeNameEditText.setText(student.name)
        setMenuButton("", View.OnClickListener {
            updateName()
        })
    }

    private fun updateName() {
        showProgress("")
        // Comparing with false covers both empty cases: null text makes the left side null, which
        // is not false, and blank text makes it true; only non-blank text gives false and goes on.
        if (changeNameEditText.text?.isNullOrBlank() != false) {
            showAlert("用户名不能为空")
            return
        }
        executeRequest(ClazzStudentUpdate().apply {
            buildMultipartBuilder().withClazz(clazz).withStudent(student).expandEndpoint(changeNameEditText.text.toString())
        })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                dismissDialog()
                // The result is set before finish so that it reaches the caller, and it carries
                // the object the request returned rather than the local student.
                Intent().apply {
                    putExtra("student", it)
                    setResult(AccountListActivity.editStudentRequestCode, this)
                    finish()
                }
            }, {
                alertError(it)
            })
    }


}
