/*
 * Drives the teacher's class tab end to end under Robolectric, against a server started before
 * each test and stopped after it. Each test logs in as the teacher and opens screens by clicking
 * real views. `AppDriver.follow` picks up each started activity, and the test checks what the
 * screens show and, where it matters, what the server holds afterwards. The helpers share one
 * pattern: `layOut` forces a fixed 1080x4000 measure and layout so that lists create their rows,
 * `waitUntil` polls until a condition holds, and `returnTo` passes a finished screen's result back
 * to the screen that started it. Screens are reached in a fixed chain: `clazzPage`, then
 * `studentList` on that page, then `studentDetail` on that list.
 */
package com.ll100.leaf.jobs

import android.app.Activity
import android.app.Fragment
import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ClazzStudentshipsRequest
import com.ll100.leaf.client.NoticeListRequest
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.account.ProfileActivity
import com.ll100.leaf.ui.common.account.SettingActivity
import com.ll100.leaf.ui.common.school.AccountListActivity
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.ui.teacher_clazz.AddStudentActivity
import com.ll100.leaf.ui.teacher_clazz.AddStudentSuccessActivity
import com.ll100.leaf.ui.teacher_clazz.CreateNoticeActivity
import com.ll100.leaf.ui.teacher_clazz.EditNoticeActivity
import com.ll100.leaf.ui.teacher_clazz.NoticesListActivity
import com.ll100.leaf.ui.teacher_clazz.ResetPasswordDialog
import com.ll100.leaf.ui.teacher_clazz.StudentDetailActivity
import com.ll100.leaf.ui.teacher_clazz.UpdateStudentNameActivity
import com.ll100.leaf.ui.teacher_me.TeacherContainerFragment
import com.ll100.leaf.testing.AppDriver
import com.ll100.leaf.testing.StandInServer
import com.zhihu.matisse.ui.MatisseActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.URL
import android.Manifest.permission as P
import android.support.v7.app.AlertDialog as SupportAlertDialog
import com.ll100.leaf.ui.student_me.NoticesListActivity as AccountNoticesListActivity

@RunWith(RobolectricTestRunner::class)
class TeacherClazzTest {
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        // Started before any login, because `AppDriver.login` and every later request in the test
        // go to this server.
        server = StandInServer().start()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Logs in afresh on every call and turns the main pager to page `index`. The page's fragment
     * is looked up by the tag a `FragmentPagerAdapter` gives its pages, built from the container
     * id `main_tab_content` and the page index.
     */
    private fun tab(index: Int): Pair<TeacherMainActivity, Fragment> {
        val main = AppDriver.login<TeacherMainActivity>("teacher", "teacher123")
        main.viewPager.currentItem = index
        return main to main.fragmentManager.findFragmentByTag("android:switcher:${R.id.main_tab_content}:$index")
    }

    /**
     * Measures and lays out the whole window at exactly 1080 by 4000 pixels. The tall height makes
     * a `RecyclerView` create children for many rows, since it only creates views for the height
     * it is given.
     */
    private fun layOut(activity: Activity) = activity.window.decorView.run {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
    }

    /**
     * Polls until one of the list's current child views shows `text` among its texts, and returns
     * that child. It lays the window out again on every poll because the list's data arrives
     * asynchronously. Only rows that fit within the 4000-pixel layout exist as children, so a row
     * further down is never found.
     */
    private fun row(activity: Activity, list: RecyclerView, text: String): View {
        var found: View? = null
        AppDriver.waitUntil("a row showing $text") {
            layOut(activity)
            found = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in AppDriver.texts(it) }
            found != null
        }
        return found!!
    }

    /**
     * Passes once every given text is on screen at the same time. Order and duplicates do not
     * matter, because the check uses `containsAll`.
     */
    private fun shows(activity: Activity, vararg texts: String) = AppDriver.waitUntil("${texts.toList()} on ${activity.javaClass.simpleName}") {
        layOut(activity)
        AppDriver.texts(activity).containsAll(texts.toList())
    }

    /** The alert stays on screen until it is closed. */
    private fun alerted(message: String) = AppDriver.waitUntil("the alert \"$message\"") {
        // Only a dialog that is still showing counts, so an earlier alert that has been dismissed
        // cannot satisfy a later wait for the same message. A dialog without a message yields
        // null, which never equals `message`.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { shadowOf(it).message?.toString() } == message
    }

    /** Hands the result of a finished screen back to the one that started it, as Android does. */
    private fun returnTo(caller: Activity, finished: Activity) {
        // Waits for `isFinishing` first, so the result code and result intent read next are the
        // ones the screen finished with.
        AppDriver.waitUntil("${finished.javaClass.simpleName} to finish") { finished.isFinishing }
        // Passes the finished screen's own starting intent as the request intent. Robolectric
        // matches that intent against the caller's started-for-result requests, so the caller's
        // `onActivityResult` runs with the matching request code.
        shadowOf(caller).receiveResult(finished.intent, shadowOf(finished).resultCode, shadowOf(finished).resultIntent)
    }

    /**
     * Page 2 of the main pager is the class tab. Clicking the seeded class row opens
     * `ClazzActivity`. The tab's fragment view must already exist, or the `!!` throws.
     */
    private fun clazzPage(): ClazzActivity {
        val (main, fragment) = tab(2)
        row(main, fragment.view!!.findViewById(R.id.list), "七年级(1)班").performClick()
        return AppDriver.follow()
    }

    /**
     * The students entry of the class page opens an `AccountListActivity` of the class's students.
     * The same activity also lists teachers, as in `job41`.
     */
    private fun studentList(clazzPage: ClazzActivity): AccountListActivity {
        clazzPage.studentShipsRelativeLayout.performClick()
        return AppDriver.follow()
    }

    /**
     * Opens the detail screen of the student whose row shows `name`. The list must come from
     * `studentList`, because the rows are searched in `accountListView`.
     */
    private fun studentDetail(list: AccountListActivity, name: String): StudentDetailActivity {
        row(list, list.accountListView, name).performClick()
        return AppDriver.follow()
    }

    @Test
    fun job40_theClassTabOpensTheClassPageWithItsNotices() {
        val page = clazzPage()
        // The page must show the class name, the school and the title of the seeded notice
        // together.
        shows(page, "七年级(1)班", "实验中学", "本周作业安排")
    }

    @Test
    fun job41_theClassMembersAreListed() {
        val page = clazzPage()
        shows(studentList(page), "李明", "王芳")
        page.teacherShipsRelativeLayout.performClick()
        val teachers = AppDriver.follow<AccountListActivity>()
        shows(teachers, "张老师")
        // The teachers' list is the same activity as the students' list, but it keeps the
        // add-student button hidden.
        assertEquals(View.GONE, teachers.createStudentButton.visibility)
    }

    @Test
    fun job42_anAddedStudentIsShownWithItsPasswordAndJoinsTheList() {
        val list = studentList(clazzPage())
        list.createStudentButton.performClick()
        val add = AppDriver.follow<AddStudentActivity>()
        add.nameEditText.setText("小红")
        add.submitButton.performClick()
        val success = AppDriver.follow<AddStudentSuccessActivity>()
        // Read before leaving the success screen, so the value can be checked against what the
        // server stores.
        val password = success.passworkTextView.text.toString()
        shows(success, "小红")
        // The shown password must be exactly six digits. It is passed as the assertion message, so
        // a failure reports the actual value.
        assertTrue(password, password.matches(Regex("\\d{6}")))
        success.onBackPressed()
        // Results travel back in reverse order of opening: the success screen returns to the add
        // screen, then the add screen returns to the list. Only after that does the list show the
        // new student.
        returnTo(add, success)
        returnTo(list, add)
        row(list, list.accountListView, "小红")
        // Asks the server directly through the list's own request executor. `single` throws if the
        // new username is missing or appears twice, and the stored authcode must equal the
        // password the success screen showed.
        val held = list.executeRequest(ClazzStudentshipsRequest().buildMultipartBuilder().withClazz(list.clazz!!)).blockingFirst()
        assertEquals(password, held.single { it.student.username == "小红" }.student.authcode)
    }

    @Test
    fun job43_aStudentsPasswordIsResetAndTheStudentRenamed() {
        val detail = studentDetail(studentList(clazzPage()), "李明")
        // The detail screen shows both the username `student` and the display name `李明`.
        shows(detail, "student", "李明")
        detail.resetPwdButton.performClick()
        (AppDriver.latestDialog() as SupportAlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the reset makes a `ResetPasswordDialog` the latest dialog once the server
        // answers, so the test polls until that switch happens.
        AppDriver.waitUntil("the new password") { AppDriver.latestDialog() is ResetPasswordDialog }
        val dialog = AppDriver.latestDialog() as ResetPasswordDialog
        // The reset dialog names the account by its username, not by its display name.
        assertEquals("student", dialog.nameTextView.text.toString())
        assertTrue(dialog.passwordTextView.text.matches(Regex("\\d{6}")))
        // The reset dialog is closed before the rename starts, so it cannot hide the screens that
        // follow.
        dialog.cancelTextView.performClick()

        detail.editUserNameButton.performClick()
        val rename = AppDriver.follow<UpdateStudentNameActivity>()
        rename.changeNameEditText.setText("李小明")
        // The menu button submits the new name. The detail screen shows it only after `returnTo`
        // delivers the rename screen's result.
        rename.menuButton!!.performClick()
        returnTo(detail, rename)
        assertEquals("李小明", detail.nameTextView.text.toString())
    }

    @Test
    fun job44_aClassNoticeIsCreatedListedOpenedAndEdited() {
        val page = clazzPage()
        page.createNoticeLayout.performClick()
        val create = AppDriver.follow<CreateNoticeActivity>()
        create.titleEditText.setText("春游通知")
        create.contentEditText.setText("周三去植物园")
        // The floating button submits the new notice.
        create.floatingDraggableActionButton.performClick()
        returnTo(page, create)
        row(page, page.noticesRecycle, "春游通知").performClick()
        val detail = AppDriver.follow<NoticesDetailActivity>()
        shows(detail, "春游通知", "周三去植物园")
        detail.editImageView.performClick()
        val edit = AppDriver.follow<EditNoticeActivity>()
        edit.titleEditText.setText("春游改期")
        edit.floatingDraggableActionButton.performClick()
        // Results are delivered in order: the edit screen returns to the detail screen, then the
        // detail screen returns to the class page, after which the page lists the new title.
        returnTo(detail, edit)
        returnTo(page, detail)
        row(page, page.noticesRecycle, "春游改期")
        // The notice count opens the full notice list, which holds both the edited notice and the
        // seeded one.
        page.totalNoticeTextView.performClick()
        val all = AppDriver.follow<NoticesListActivity>()
        row(all, all.noticesRecycle, "春游改期")
        row(all, all.noticesRecycle, "本周作业安排")
    }

    @Test
    fun job45_theMeTabShowsTheTeacherAndLinksOnAndUploadsTheAvatar() {
        val (main, fragment) = tab(3)
        val me = fragment as TeacherContainerFragment
        // Waits for the teacher's class, school, name, ID, a zero figure, a greeting and the
        // seeded notice to appear together on the Me tab.
        shows(main, "七年级(1)班", "实验中学", "张老师", "ID: T0003", "0", "欢迎使用", "本周作业安排")
        // Fetches the unread count from the server itself, so the badge is compared with the
        // server's figure rather than a fixed number.
        val unread = main.executeRequest(NoticeListRequest().buildMultipartBuilder().setUnreadOnly().setChannels()).blockingFirst()
        // The badge exposes no getter for this value, so the private field `badgeNumber` is read
        // by reflection. Renaming that field breaks this line.
        assertEquals(unread.size, me.badge.javaClass.getDeclaredField("badgeNumber").apply { isAccessible = true }.getInt(me.badge))
        me.settingImageView.performClick()
        AppDriver.follow<SettingActivity>()
        me.editImageView.performClick()
        AppDriver.follow<ProfileActivity>()
        me.totalNoticeTextView.performClick()
        AppDriver.follow<AccountNoticesListActivity>()

        // A temporary file holding a few fixed bytes. Its exact content is compared after the
        // upload.
        val picked = File.createTempFile("avatar", ".png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 1, 2, 3)) }
        // Set before the avatar click, so the `MatisseActivity` started next has this file's path.
        MatisseActivity.pickedPaths = listOf(picked.path)
        // Granted up front on the application, covering the permissions the avatar click may
        // check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(P.CAMERA, P.WRITE_EXTERNAL_STORAGE, P.READ_EXTERNAL_STORAGE)
        me.avatarImageView.performClick()
        val picker = AppDriver.follow<MatisseActivity>()
        returnTo(main, picker)
        // The upload is asynchronous, so the test waits until the user store's account carries an
        // avatar URL.
        AppDriver.waitUntil("the avatar upload") { main.userStore.account.value?.avatarUrl != null }
        // Downloads the stored avatar and requires it to be byte-for-byte the picked file.
        assertTrue(URL(main.userStore.account.value!!.avatarUrl).readBytes().contentEquals(picked.readBytes()))
    }

    @Test
    fun blankNamesAreRefusedBeforeAnyRequest() {
        val list = studentList(clazzPage())
        list.createStudentButton.performClick()
        val add = AppDriver.follow<AddStudentActivity>()
        // Submitting with no name at all must raise the alert.
        add.submitButton.performClick()
        alerted("用户名不能为空")

        val detail = studentDetail(list, "王芳")
        detail.editUserNameButton.performClick()
        val rename = AppDriver.follow<UpdateStudentNameActivity>()
        // A single space must also count as a blank name.
        rename.changeNameEditText.setText(" ")
        rename.menuButton!!.performClick()
        alerted("用户名不能为空")
        // Lets pending work settle, then confirms the server still has the old name for the
        // account with username `student2`, which is the row shown as `王芳`.
        AppDriver.settle()
        assertEquals("王芳", list.executeRequest(ClazzStudentshipsRequest().buildMultipartBuilder().withClazz(list.clazz!!)).blockingFirst()
                .single { it.student.username == "student2" }.student.name)
    }

    @Test
    fun theServersRefusalsAreShown() {
        val page = clazzPage()
        studentList(page).createStudentButton.performClick()
        val add = AppDriver.follow<AddStudentActivity>()
        // `student` is already a username in the seeded class, so the server refuses it with its
        // own message.
        add.nameEditText.setText("student")
        add.submitButton.performClick()
        alerted("用户名为空或已被使用")

        page.createNoticeLayout.performClick()
        val create = AppDriver.follow<CreateNoticeActivity>()
        // A notice with content but no title, which the server refuses.
        create.contentEditText.setText("没有标题")
        create.floatingDraggableActionButton.performClick()
        alerted("标题不能为空")

        row(page, page.noticesRecycle, "本周作业安排").performClick()
        val detail = AppDriver.follow<NoticesDetailActivity>()
        detail.editImageView.performClick()
        val edit = AppDriver.follow<EditNoticeActivity>()
        // Clears the content of the seeded notice, which the server refuses on edit.
        edit.contentEditText.setText("")
        edit.floatingDraggableActionButton.performClick()
        alerted("内容不能为空")
        // After all the refusals, the seeded notice's content on the server is unchanged.
        val held = page.executeRequest(NoticeListRequest().buildMultipartBuilder()).blockingFirst()
        assertEquals("请在周五前完成 Unit 1 作业。", held.single { it.title == "本周作业安排" }.content)
    }
}
