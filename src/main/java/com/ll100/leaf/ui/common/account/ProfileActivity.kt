/*
 * Shows the signed-in account's profile and lets the user open separate screens to change name,
 * password, phone, city and grade, or pick a gender in a dialog that is saved at once.
 * onSessionReady fills the rows from the current account and wires each row's click handler.
 * showAccount is the one place that copies account fields into the views. It is reached from the
 * first load, from a successful gender save, and from Account events delivered through EventBus. A
 * gender save sends the profile update, stores the returned account in userStore, then redraws.
 */
package com.ll100.leaf.ui.common.account

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.AccountProfileUpdate
import com.ll100.leaf.common.ActivityInjector
import com.ll100.leaf.model.Account
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor

@Version(R.layout.activity_student_edit)
class ProfileActivity : AccountActivity() {
    val nameLayout by bindView<RelativeLayout>(R.id.student_item_name)
    val passwordLayout by bindView<RelativeLayout>(R.id.student_item_password)
    val phoneLayout by bindView<RelativeLayout>(R.id.student_item_phone)
    val nameTextView by bindView<TextView>(R.id.student_item_name_tv)
    val phoneTextView by bindView<TextView>(R.id.student_item_phone_tv)
    val genderLayout by bindView<RelativeLayout>(R.id.student_item_gender)
    val genderTextView by bindView<TextView>(R.id.student_item_gender_tv)
    val cityLayout by bindView<RelativeLayout>(R.id.student_item_city)
    val cityTextView by bindView<TextView>(R.id.account_city_tv)
    val gradeTextView by bindView<TextView>(R.id.account_grade_tv)
    val gradeLayout by bindView<RelativeLayout>(R.id.student_item_grade)
    val locationLayout by bindView<LinearLayout>(R.id.location_layout)

    override fun onSessionReady(bundle: Bundle?) {
        super.onSessionReady(bundle)
        setupToolbar()
        setToolbarTitle("个人信息")

        // Read once, so the first display and the student check below use the same Account value.
        val account = account
        showAccount(account)
        nameLayout.setOnClickListener {
            startActivity(intentFor<UserNameActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
        }

        passwordLayout.setOnClickListener {
            startActivity(intentFor<UserPasswordActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
        }

        phoneLayout.setOnClickListener {
            startActivity(intentFor<BindPhoneActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
        }

        // The location rows are shown only for a student with no primary class; the !! assumes
        // every student account carries studentExtra.
        if (account.isStudent && account.studentExtra!!.primaryClazz == null) {
            locationLayout.visibility = View.VISIBLE
        }

        cityLayout.setOnClickListener {
            startActivity(intentFor<SelectProvinceActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
        }

        gradeLayout.setOnClickListener {
            startActivity(intentFor<SelectGradeActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
        }

        // Each pair keeps the stored value with its label; the dialog lists only labels and the
        // tapped index picks the value, e.g. which = 1 sends "male".
        val genders = listOf("female" to "女","male" to "男")
        genderLayout.setOnClickListener {
            AlertDialog.Builder(this)
                    .setTitle("请选择性别")
                    .setItems(genders.map { it.second }.toTypedArray())
                        {_, which -> saveName(genders[which].first)}
                    .show()
        }
    }

    /**
     * Despite its name, this sends only the gender field in a multipart profile update; on error
     * an alert is shown instead of redrawing.
     */
    private fun saveName(gender: String) {
        showProgress("正在保存")
        val update = AccountProfileUpdate()
        update.buildMultipartBuilder().updateGender(gender)
        // dismissDialog runs on both success and error, before an error's alert is shown, so the
        // progress dialog set up above never stays on screen after the request ends.
        executeRequest(update).
                doOnTerminate{dismissDialog()}.
                observeOn(AndroidSchedulers.mainThread()).
                subscribe({
                    // The store is updated before the redraw so later reads of it see the new
                    // gender.
                    userStore.updateAccount(it)
                    showAccount(it)
                }) { alertError(it) }

    }

    private fun showAccount(account: Account) {
        nameTextView.text = account.displayName
        phoneTextView.text = account.phone
        genderTextView.text = account.user.genderText
        // City and grade are written only when present, so a null leaves the view's existing text;
        // a city renders as "provinceName / name".
        if (account.primaryCity !== null)
            cityTextView.text = "${account.primaryCity!!.provinceName} / ${account.primaryCity!!.name}"
        if (account.primaryGrade !== null)
            gradeTextView.text = account.primaryGrade!!.name
    }

    override fun onDestroy() {
        // Unregistering here stops Account events from reaching showAccount after the views are
        // gone.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityInjector.inject(this)
    }

    /**
     * No threadMode is given, so the default applies and this runs on whichever thread posts the
     * Account.
     */
    @Subscribe
    fun onEventMainThread(account: Account) {
        showAccount(account)
    }
}
