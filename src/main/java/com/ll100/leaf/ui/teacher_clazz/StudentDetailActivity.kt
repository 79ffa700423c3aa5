/*
 * Shows one class member's profile, read from the enrollment and class passed as serialized intent
 * extras. A floating menu offers a password reset or a rename. The rename opens
 * UpdateStudentNameActivity for a result; when it comes back with
 * AccountListActivity.editStudentRequestCode as the result code, the returned student replaces the
 * held one and the name is redrawn. On back, the current student is sent to the caller under the
 * same result code, so the caller sees any rename. A reset goes through a confirmation dialog,
 * then a request, then a dialog showing the returned password.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.github.clans.fab.FloatingActionButton
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ClazzStudentResetPasswordRequest
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.model.Grade2 as Clazz
import com.ll100.leaf.model.StudentMembership as Student
import com.ll100.leaf.model.ClassEnrollment as Studentship
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.school.AccountListActivity
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionMenu
import com.makeramen.roundedimageview.RoundedImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.intentFor
import kotterknife.bindView as id

@Version(value = R.layout.activity_student_detail_teacher)
class StudentDetailActivity : AccountActivity() {
    val avatarImageView by id<RoundedImageView>(R.id.student_detail_round_image)
    val userNameTextView by id<TextView>(R.id.student_detail_user_name)
    val nameTextView by id<TextView>(R.id.student_detail_name)
    val authTextView by id<TextView>(R.id.student_detail_name_auth)
    val birthdayTextView by id<TextView>(R.id.student_detail_birthday)
    val sexTextView by id<TextView>(R.id.student_detail_sex)
    val joinAtTextView by id<TextView>(R.id.student_detail_join_at)
    val expiredTextView by id<TextView>(R.id.student_detail_member_expired)
    val floatingDraggableActionMenu by id<FloatingDraggableActionMenu>(R.id.student_float_menu)
    val resetPwdButton by id<FloatingActionButton>(R.id.student_detail_reset_pwd)
    val editUserNameButton by id<FloatingActionButton>(R.id.student_detail_edit_user_name)
    /**
     * Set from the intent in onSessionReady and replaced by onActivityResult after a rename; all
     * later uses read it, so nothing may touch it before the session is ready.
     */
    lateinit var student: Student
    lateinit var studentShip: Studentship
    lateinit var clazz: Clazz

    val vipIconImageView by id<ImageView>(R.id.student_container_vip_icon)

    override fun onSessionReady(savedInstanceState: Bundle?) {
        // Both extras are cast without checks, so the activity fails at start unless the caller
        // put "studentShip" and "clazz" in the intent.
        studentShip = intent.getSerializableExtra("studentShip") as Studentship
        clazz = intent.getSerializableExtra("clazz") as Clazz
        student = studentShip.student
        // The avatar is loaded only when a URL is present; with none, the image view keeps
        // whatever the layout gives it.
        student.avatarUrl?.let {
            runOnUiThread {
                Glide.with(this@StudentDetailActivity).load(it).centerCrop().into(avatarImageView)
            }
        }
        userNameTextView.text = student.username
        nameTextView.text = student.name
        // A missing auth code and a blank one both show as empty text.
        authTextView.text = student.authcode?.takeUnless{it.isBlank()} ?: ""
        birthdayTextView.text = student.birthday?.let { DisplayFormat.formatDate(it, DisplayFormat.getChineseDatePattern()) } ?: ""
        sexTextView.text = student.genderText
        if (student.memberExpired) {
 
        } else {
            // Only members whose membership has not expired get the VIP icon tinted with the
            // warning color; SRC_IN keeps the icon's shape and replaces its colors.
            vipIconImageView.setColorFilter(ContextCompat.getColor(this, R.color.warning), PorterDuff.Mode.SRC_IN)
        }
        joinAtTextView.text = DisplayFormat.formatDate(studentShip.joinedAt, DisplayFormat.getChineseDatePattern())
        expiredTextView.text = student.memberExpiredOn?.let{ DisplayFormat.formatDate(it, DisplayFormat.getChineseDatePattern()) } ?: ""
        // Tapping outside closes the menu, and each button also closes it after starting its
        // action.
        floatingDraggableActionMenu.setClosedOnTouchOutside(true)
        resetPwdButton.setImageResource(R.drawable.ic_edit_pwd)
        editUserNameButton.setImageResource(R.drawable.ic_edit_user_name)
        resetPwdButton.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("确认重置该学生密码?")
            // The reset runs only from the positive button; the negative button just dismisses the
            // dialog.
            builder.setPositiveButton("", DialogInterface.OnClickListener { dialog, which ->
                resetPassword()
            })
            builder.setNegativeButton("", DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
            builder.show()
            floatingDraggableActionMenu.close(true)
        }
        editUserNameButton.setOnClickListener {
            // Request code 0 is not checked on return; onActivityResult matches on the result code
            // instead.
            startActivityForResult(intentFor<UpdateStudentNameActivity>("student" to student, "clazz" to clazz), 0)
            floatingDraggableActionMenu.close(true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the result code is checked, so any child that returns editStudentRequestCode must
        // include a "student" extra, or the non-null assertion throws.
        if (resultCode == AccountListActivity.editStudentRequestCode) {
            student = data!!.extras["student"] as Student
            nameTextView.text = student.name
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun resetPassword() {
        showProgress("")
        // The body is built from the currently held class and student, so a reset after a rename
        // uses the updated student object.
        executeRequest(ClazzStudentResetPasswordRequest().apply {
            buildMultipartBuilder().withClazz(clazz).withStudent(student)
        })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ password ->
                dismissDialog()
                // The new password arrives as the request's result and is only shown in this
                // dialog; nothing here keeps it.
                ResetPasswordDialog(this@StudentDetailActivity, student, password).show()
            }, { err ->
                alertError(err)
            })
    }

    override fun onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller gets
        // the student as it stands now, renamed or not.
        Intent().apply {
            putExtra("student", student)
            setResult(AccountListActivity.editStudentRequestCode, this)
        }
        super.onBackPressed()
    }
}
