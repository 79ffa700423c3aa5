/*
 * Builds the teacher's personal page: class and school, name, ID, points, avatar and a list of
 * unread notices. When the view is ready it binds the cached default classes with the current
 * account, while pull-to-refresh zips fresh class and account requests and binds that pair
 * instead. Every bind also reloads the notice list and the avatar image. Tapping the avatar asks
 * for permissions and opens an image picker; the chosen file returns through onActivityResult and
 * is uploaded, after which the stored account and the avatar are updated.
 */
package com.ll100.leaf.ui.teacher_me

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.client.AccountProfileUpdate
import com.ll100.leaf.client.AccountRequest
import com.ll100.leaf.client.NoticeListRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.Notice
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.account.ProfileActivity
import com.ll100.leaf.ui.common.account.SettingActivity
import com.ll100.leaf.ui.student_me.NoticeAdapter
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.ui.student_me.NoticesListActivity
import com.ll100.leaf.ui.student_me.StudentMeFragment
import com.makeramen.roundedimageview.RoundedImageView
import com.tbruyelle.rxpermissions2.RxPermissions
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy
import com.zhihu.matisse.ui.MatisseActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.intentFor
import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView
import java.io.File

@Version(R.layout.fragment_teacher_container)
class TeacherContainerFragment : BaseFragment() {
  val settingImageView: ImageView by bindView(R.id.teacher_container_setting)

  val editImageView: ImageView by bindView(R.id.teacher_container_edit)

  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_layout)

  val classNameTextView: TextView by bindView(R.id.teacher_container_class_name)

  val schoolNameTextView: TextView by bindView(R.id.teacher_container_school_name)

  val infoNameTextView: TextView by bindView(R.id.teacher_container_info_name)

  val userIdTextView: TextView by bindView(R.id.teacher_container_user_id)

  val avatarImageView: RoundedImageView by bindView(R.id.teacher_container_info_avatar)

  val teacherPointTextView: TextView by bindView(R.id.teacher_account_point)

  val noticeRecycle: RecyclerView by bindView(R.id.student_container_broadcast_recycle_view)

  val totalNoticeTextView: TextView by bindView(R.id.student_container_broadcast_total)

  val noNoticeLayout: FrameLayout by bindView(R.id.student_container_without_notices_layout)

  val targetView: TextView by bindView(R.id.student_container_notice_static_text)

  /**
   * Set from currentAccount in onViewReady; later binds use the account passed to them, not this
   * field.
   */
  lateinit var account: Account
  /**
   * First class from the latest bind, or null when the teacher has none; it is passed to the
   * notice detail screen.
   */
  var clazz: Grade2? = null
  /**
   * Shows the unread notice count beside targetView; it is created in onViewReady and must exist
   * before bindNotices runs.
   */
  lateinit var badge: Badge

  override fun onViewReady() {
    account = currentAccount

    // Placeholder image that stays until reloadData loads avatarUrl, and stays for good when the
    // account has no URL.
    avatarImageView.setImageDrawable(ContextCompat.getDrawable(userBaseActivity, R.drawable.main_homework_unselected))

    swipeRefreshLayout.setOnRefreshListener {
      refreshData()
    }

    avatarImageView.setOnClickListener {
      // Emits one Boolean that is true only when all three permissions are granted; any denial
      // shows the alert instead of opening the picker.
      RxPermissions(userBaseActivity)
          .request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
          .subscribe(Consumer<Boolean> { granted ->
            if (granted) {
              openImagePicker()
            } else {
              userBaseActivity.showAlert("该操作需要授权相机后才可以使用!")
            }
          })
    }

    // Uses the notice header text as the badge anchor, with small text and no shadow, aligned to
    // its vertical centre and end.
    badge = QBadgeView(userBaseActivity.baseContext).bindTarget(targetView)
    with(badge) {
      setBadgeGravity(Gravity.CENTER_VERTICAL or Gravity.END)
      setBadgeTextSize(10f, true)
      setBadgePadding(2f, true)
      setShowShadow(false)
    }

    // First paint uses the store's default classes rather than a network refresh; a failure only
    // shows an alert.
    userBaseActivity.userStore.clazzs.fetchDefault()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          bindAccountInfo(account, it)
        }, { error ->
          userBaseActivity.alertError(error)
        })

    settingImageView.setOnClickListener {
      startActivity(intentFor<SettingActivity>())
    }
    editImageView.setOnClickListener {
      // REORDER_TO_FRONT brings an existing ProfileActivity forward instead of stacking a new one.
      startActivityForResult(intentFor<ProfileActivity>(
      ).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), StudentMeFragment.REQUEST_ACCOUNT_SETTING)
    }
  }

  private fun openImagePicker() {

    // Configures a single-image selection with camera capture through the file provider. The
    // picker activity is then started by hand so that its result reaches this fragment's
    // onActivityResult.
    Matisse.from(userBaseActivity)
        .choose(MimeType.ofImage(), false)
        .countable(true)
        .capture(true)
        .captureStrategy(CaptureStrategy(true, userBaseActivity.getString(R.string.file_provider)))
        .maxSelectable(1)
        .thumbnailScale(0.85f)
        .theme(R.style.Attachment)
        .imageEngine(GlideEngine())

    val intent = Intent(userBaseActivity, MatisseActivity::class.java)
    startActivityForResult(intent, StudentMeFragment.REQUEST_IMAGE_UPLOAD)
  }

  private fun loadNotices() {
    // Asks only for unread notices, so the list and the badge count show only what is still
    // unread.
    userBaseActivity.executeRequest(NoticeListRequest().apply { buildMultipartBuilder().setUnreadOnly().setChannels() })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ notices ->
          bindNotices(notices)
        }, { error ->
          userBaseActivity.alertError(error)
        })
  }

  private fun bindNotices(notices: ArrayList<Notice>) {
    // Tapping a notice opens its detail with request code 0, passing the notice and the current
    // clazz.
    val adapter = NoticeAdapter(notices, userBaseActivity, {
      startActivityForResult(intentFor<NoticesDetailActivity>("notice" to it, "clazz" to clazz), 0)
    })
    // The count equals the loaded list size; for example, three unread notices put 3 on the badge.
    badge.setBadgeNumber(notices.size)
    if (notices.isEmpty()) {
      noNoticeLayout.visibility = View.VISIBLE
      noticeRecycle.visibility = View.GONE
    } else {
      noNoticeLayout.visibility = View.GONE
      noticeRecycle.visibility = View.VISIBLE
    }
    // The list is laid out in full inside the page, so it does not scroll on its own
    noticeRecycle.layoutManager = object : LinearLayoutManager(userBaseActivity) {
      override fun canScrollVertically(): Boolean {
        return false
      }
    }
    noticeRecycle.adapter = adapter
    // The listener is set again on every bind, and each set replaces the previous listener.
    totalNoticeTextView.setOnClickListener {
      startActivity(intentFor<NoticesListActivity>())
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // The refresh branch compares resultCode with the request-code constants. The upload branch
    // needs RESULT_OK together with the REQUEST_IMAGE_UPLOAD request code.
    if (resultCode == StudentMeFragment.REQUEST_ACCOUNT_SETTING ||
        resultCode == StudentMeFragment.REQUEST_HOMEWORK_DETAIL ||
        resultCode == StudentMeFragment.requestNoticeDetail) {
      refreshData()
    } else if (resultCode == Activity.RESULT_OK && requestCode == StudentMeFragment.REQUEST_IMAGE_UPLOAD) {
      // Only the first path is used, since the picker allows one image; an empty result or a
      // missing file does nothing.
      val imagePaths = Matisse.obtainPathResult(data)
      if (imagePaths.isNotEmpty()) {
        val path = imagePaths.first()
        val file = File(path)
        if (file.exists()) {
          uploadAvatar(file)
        }
      }
    }
  }

  private fun refreshData() {
    // Zip waits for both requests and pairs their results; if either fails, only the error branch
    // runs. Classes come first and account second, matching the order of PairCombiner's
    // parameters.
    Observable.zip(requestClazzes(), requestAccount(), PairCombiner())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          bindAccountInfo(it.first, it.second)
          // The store is updated after binding, so later reads of the account see the refreshed
          // data.
          userBaseActivity.userStore.updateAccount(it.first)
          // The spinner is stopped on both the success and error paths, so a failed refresh does
          // not leave it spinning.
          swipeRefreshLayout.setRefreshing(false)
        }, { error ->
          swipeRefreshLayout.setRefreshing(false)
          userBaseActivity.alertError(error)
        })
  }

  /**
   * Shared by the cached first paint and pull-to-refresh; each call also reloads the notices and
   * the avatar.
   */
  private fun bindAccountInfo(account: Account, clazzes: List<Grade2>) {
    loadNotices()
    // Only the first class is shown even when the teacher has several.
    clazz = clazzes.firstOrNull()
    if (clazz != null) {
      classNameTextView.text = clazz!!.fullname
      schoolNameTextView.text = clazz!!.school.name
    } else {
      // Placeholder texts shown when there is no class; the school line also falls back because
      // the school comes from the class.
      classNameTextView.text = "未加入班级"
      schoolNameTextView.text = "未加入学校"
    }
    infoNameTextView.text = account.displayName
    userIdTextView.text = "ID: ${account.user.usercode}"
    // When teacherExtra is null the safe call gives null, and toString turns it into the text
    // "null".
    teacherPointTextView.text = account.teacherExtra?.point.toString()
    reloadData(account)
  }

  private fun requestAccount(): Observable<Account> {
    val request = AccountRequest()
    request.buildMultipartBuilder()
    // Returns the request without subscribing; refreshData subscribes to it through zip.
    return userBaseActivity.executeRequest(request)
  }

  private fun requestClazzes(): Observable<ArrayList<Grade2>> {
    return userBaseActivity.userStore.clazzs.requestDefault()
  }

  private class PairCombiner : BiFunction<List<Grade2>, Account, Pair<Account, List<Grade2>>> {

    /**
     * Reorders the zipped values into an (account, classes) pair for bindAccountInfo.
     */
    override fun apply(clazzes: List<Grade2>, user: Account): Pair<Account, List<Grade2>> {
      return Pair(user, clazzes)
    }
  }

  private fun reloadData(account: Account) {
    val url = account.avatarUrl
    if (url != null) {
      // Posts the Glide call to the UI thread whichever thread the caller uses.
      userBaseActivity.runOnUiThread {
        Glide.with(userBaseActivity as FragmentActivity).load(url).dontAnimate().into(avatarImageView)
      }
    }
  }

  private fun uploadAvatar(file: File) {
    // The progress dialog is dismissed in openAccountSettings once the upload succeeds.
    userBaseActivity.showProgress("正在上传")

    val request = AccountProfileUpdate()
    request.buildMultipartBuilder()
        .uploadAvatar(file)
    userBaseActivity.executeRequest(request)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ account ->
          openAccountSettings(account)
        }, { e ->
          userBaseActivity.alertError(e)
        })
  }

  /**
   * Completes a successful upload: it closes the progress dialog, saves the returned account and
   * loads the new avatar.
   */
  private fun openAccountSettings(account: Account) {
    userBaseActivity.dismissDialog()
    userBaseActivity.userStore.updateAccount(account)
    reloadData(account)
  }

}
