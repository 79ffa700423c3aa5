/*
 * Takes a student name for the class passed in the "clazz" extra and sends it as a multipart
 * add-student request. On success it opens AddStudentSuccessActivity with the returned student.
 * While the request runs, a progress dialog is shown and the button is disabled, and both are
 * restored when the request ends either way. When the success screen comes back with RESULT_CODE,
 * its data goes straight back to this screen's caller and this screen closes.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.client.AddStudentRequest
import com.ll100.leaf.model.Grade2 as Clazz
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.startActivityForResult

@Version(R.layout.activity_add_student)
class AddStudentActivity : AccountActivity() {
    val nameEditText by bindView<EditText>(R.id.add_student_name)
    val submitButton by bindView<Button>(R.id.add_student_submit)
    lateinit var clazz: Clazz

    override fun onSessionReady(savedInstanceState: Bundle?) {
        setToolbarTitle("")
        clazz = intent.getSerializableExtra("clazz") as Clazz
        submitButton.setOnClickListener {
            submit()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // AddStudentSuccessActivity sets this code when the user presses back. The new student is
        // then forwarded to this screen's caller and both screens close together.
        if (resultCode == RESULT_CODE) {
            setResult(RESULT_CODE, data)
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun submit() {
        val studentName = nameEditText.text
        if (studentName.isBlank() || studentName.isEmpty()) {
            showAlert("用户名不能为空")
            return
        }

        showProgress("提交中，请稍后")
        // The button stays disabled to block a second submission until doOnTerminate turns it back
        // on.
        submitButton.isEnabled = false

        val request = AddStudentRequest()
        request.buildMultipartBuilder()
                .setClazz(clazz)
                .setUsername(studentName.toString())

        executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate {
                dismissDialog()
                submitButton.isEnabled = true
            }.subscribe({
                startActivityForResult<AddStudentSuccessActivity>(0, "student" to it)
            }, {
                alertError(it)
            })
    }

    companion object {
        val RESULT_CODE = 101
    }
}
