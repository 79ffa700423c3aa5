/*
 * Dispatches incoming URIs to handlers keyed by host plus path, and each handler starts an
 * activity from the application. The table is rebuilt on every login and logout. The base routes
 * are always present, student accounts add payment and a textbook route, and teacher accounts add
 * a textbook route that also picks a class. setApplication must run before any URI arrives,
 * because the handlers read the lateinit application.
 */
package com.ll100.leaf.vendor

import android.net.Uri
import com.ll100.leaf.MainApplication
import com.ll100.leaf.client.SchoolbookRequest
import com.ll100.leaf.client.TextbookListRequest
import com.ll100.leaf.core.AccountListener
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.other.WebViewContainerActivity
import com.ll100.leaf.ui.student_me.MemberChargeTabActivity
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.ui.student_me.SchoolMemberChargeActivity
import com.ll100.leaf.ui.student_study.TextbookByUnitContainerActivity
import com.ll100.leaf.ui.teacher_study.TextbookContainerActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.newTask

class SchemeRouter : AccountListener {

  lateinit var application: MainApplication
    private set
  private val handlers: MutableMap<String, (Map<String, String>) -> Unit> = HashMap()

  fun setApplication(application: MainApplication) {
    this.application = application
    handlers.clear()
    registerHandlers()
  }

  fun handleUri(uri: Uri) {
    // For example, host "notice" with path "/open/" gives "notice/open/", and dropping the
    // trailing slash gives the key "notice/open".
    var path = uri.host + uri.path
    if (path.endsWith("/")) {
      path = path.dropLast(1)
    }
    val arguments = HashMap<String, String>()
    for (name in uri.queryParameterNames) {
      val value = uri.getQueryParameter(name)
      // getQueryParameter returns only the first value, so a repeated parameter keeps its first
      // occurrence.
      arguments[name] = value
    }
    // A path with no registered handler is silently ignored.
    if (handlers[path] != null) handlers[path]!!.invoke(arguments)
  }

  fun registerHandlers() {
    handlers.put("open_link") {
      arguments ->
      val urlString = arguments["url"]
      application.startActivity(application.intentFor<WebViewContainerActivity>("url" to urlString).newTask())
    }
    handlers.put("notice/open") {
      arguments ->
      val noticeId = arguments["notice_id"]?.toLongOrNull() ?: return@put
      application.startActivity(application.intentFor<NoticesDetailActivity>("noticeId" to noticeId).newTask())
    }
  }


  /**
   * Both keys are registered only for accounts with studentExtra, and the handlers capture this
   * account.
   */
  fun registerAccountHandlers(account: Account) {
    handlers.put("member/payment") {
      if (account.isSchoolSubscription) {
        application.startActivity(application.intentFor<SchoolMemberChargeActivity>().newTask())
      } else {
        application.startActivity(application.intentFor<MemberChargeTabActivity>().newTask())
      }
    }
    handlers.put("textbook/open") {
      arguments ->
      val seriesId = arguments["series"]
      val schoolbookId = arguments["schoolbook"]
      openTextbook(schoolbookId, seriesId) { schoolbook, textbook ->
        application.startActivity(application.intentFor<TextbookByUnitContainerActivity>("schoolbook" to schoolbook, "textbook" to textbook).newTask()) }
    }
  }
  fun registerTextbookHandlers() {
    // In onLogin this runs after the student registration, so an account with both extras ends up
    // with this textbook/open handler.
    handlers.put("textbook/open") {
      arguments ->
      val seriesId = arguments["series"]
      val schoolbookId = arguments["schoolbook"]
      val jobId = arguments["clazz"]
      // The default class list is fetched first, and the screen opens with the class whose id
      // equals the clazz parameter parsed as a Long.
      openTextbook(schoolbookId, seriesId) { schoolbook, textbook -> application.getUserStore().clazzs.fetchDefault().subscribe({ clazzes ->
        application.startActivity(application.intentFor<TextbookContainerActivity>("clazz" to clazzes.first { it.id == jobId!!.toLong() }, "schoolbook" to schoolbook, "textbook" to textbook).newTask()) }, {}) }
    }
  }

  // The link names the schoolbook and the textbook in it by id; both are fetched before the textbook screen opens
  private fun openTextbook(schoolbookId: String?, textbookId: String?, open: (Textbook, Course2) -> Unit) {
    val client = application.getLeafClient()
    // A missing or non-numeric schoolbook id returns without making any request.
    val id = schoolbookId?.toLongOrNull() ?: return
    // zip waits for both requests to finish. The textbook is chosen from the list by the id passed
    // in, which callers take from the series parameter. open runs on the main thread only if both
    // requests succeed, and errors go to an empty handler.
    Observable.zip(client.invoke(SchoolbookRequest().buildMultipartBuilder().withSchoolbookId(id)),
        client.invoke(TextbookListRequest().prepare().schoolbookId(id)),
        BiFunction<Textbook, ArrayList<Course2>, Pair<Textbook, Course2>> { schoolbook, textbooks -> schoolbook to textbooks.first { it.id == textbookId!!.toLong() } })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ open(it.first, it.second) }, {})
  }

  override fun onLogout() {
    handlers.clear()
    registerHandlers()
  }

  /**
   * The table is cleared first, so routes from a previous account do not carry over to this one.
   */
  override fun onLogin(account: Account) {
    handlers.clear()
    registerHandlers()
    if (account.studentExtra != null) {
      registerAccountHandlers(account)
    }
    if (account.teacherExtra != null) {
      registerTextbookHandlers()
    }
  }

  override fun onAccountChanged(newAccount: Account, oldAccount: Account?) {
  }
}
