/*
 * Robolectric tests drive the teacher's error-bag screen and the pickers used for filtering and
 * for building the cart, each against a StandInServer started and stopped around the test.
 * teacherClazz logs in as the teacher and reads the class from TeacherStudyFragment. Each test
 * then starts its screen directly with intent extras built from that class and its first
 * schoolbook. Rows and buttons are found by their exact visible text after the window is laid out
 * at 1080 by 1920. A picker's result is returned to its caller by hand through returnTo.
 */
package com.ll100.leaf.jobs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Knowledge
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.QuestionStatByClazz
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.testing.AppDriver
import com.ll100.leaf.testing.StandInServer
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.courseware.SchoolbookActivity
import com.ll100.leaf.ui.teacher_cart.KnowledgeSelectActivity
import com.ll100.leaf.ui.teacher_cart.TextbookSelectActivity
import com.ll100.leaf.ui.teacher_errorbag.FilterCategoryActivity
import com.ll100.leaf.ui.teacher_errorbag.FilterCoursewareActivity
import com.ll100.leaf.ui.teacher_errorbag.FilterMainActivity
import com.ll100.leaf.ui.teacher_errorbag.TeacherErrorbagActivity
import com.ll100.leaf.ui.teacher_study.TeacherStudyFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class TeacherErrorbagTest {
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer().start()
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun job49_theErrorbagShowsTheClassCountsByUnitModuleAndTextbookAndSwitchesSchoolbook() {
        // The stat is built locally rather than fetched, carrying only the class and its first
        // schoolbook, and is passed as the "stat" extra.
        val stat = QuestionStatByClazz().apply { clazz = teacherClazz(); schoolbook = clazz.schoolbooks.first() }
        val errorbag = AppDriver.start<TeacherErrorbagActivity>(screen<TeacherErrorbagActivity>().putExtra("stat", stat))
        // Counts are shown as the title, two spaces, then the number. Each poll lays the window
        // out again, because the tabs fill in later.
        AppDriver.waitUntil("both tabs' counts") { layOut(errorbag); AppDriver.texts(errorbag).containsAll(listOf("Starter  2", "同步练习  2")) }
        assertTrue(AppDriver.texts(errorbag).containsAll(listOf("人教版英语 七年级上册", "七年级(1)班", "单元", "辅导书", "Module 1  0", "课外阅读  0")))

        errorbag.menuButton!!.performClick()
        val picker = AppDriver.follow<SchoolbookActivity>()
        picker.viewPager.currentItem = 1
        // Several rows can show "七年级上册", so the search climbs from the visible "外研版" text to the
        // ancestor whose parent is the RecyclerView, which is that publisher's row. The grade is
        // then tapped only inside it.
        tap(picker, "七年级上册") { generateSequence(shown(picker.window.decorView, "外研版")) { it.parent as? View }.firstOrNull { it.parent is android.support.v7.widget.RecyclerView } }
        returnTo(errorbag, picker)
        assertEquals("外研版英语 七年级上册", errorbag.titleTextView.text.toString())
        // After the schoolbook is switched, page 1 is selected too, and neither tab may still show
        // the counts of the first schoolbook.
        errorbag.viewPager.currentItem = 1
        AppDriver.waitUntil("both tabs to drop the earlier schoolbook's counts") { layOut(errorbag); listOf("Starter  2", "同步练习  2").none { it in AppDriver.texts(errorbag) } }
    }

    @Test
    fun bothTabsKeepTheirCountsAfterARotation() {
        val stat = QuestionStatByClazz().apply { clazz = teacherClazz(); schoolbook = clazz.schoolbooks.first() }
        val controller = Robolectric.buildActivity(TeacherErrorbagActivity::class.java, screen<TeacherErrorbagActivity>().putExtra("stat", stat)).setup()
        AppDriver.waitUntil("both tabs' counts") { layOut(controller.get()); AppDriver.texts(controller.get()).containsAll(listOf("Starter  2", "同步练习  2")) }
        val errorbag = controller.recreate().get()
        // The recreated activity must show both tabs' counts again, not only the page that was
        // current.
        AppDriver.waitUntil("both tabs' counts after the rotation") { layOut(errorbag); AppDriver.texts(errorbag).containsAll(listOf("Starter  2", "同步练习  2")) }
    }

    @Test
    fun job50_theFilterTakesACoursewareLevelAndAQuestionCategory() {
        val schoolbook = teacherClazz().schoolbooks.first()
        val filter = AppDriver.start<FilterMainActivity>(screen<FilterMainActivity>().putExtra("subject", schoolbook.subject).putExtra("schoolbook", schoolbook))
        assertEquals("人教版英语 七年级上册", filter.schoolbookTextView.text.toString())

        filter.coursewareLayout.performClick()
        val coursewares = AppDriver.follow<FilterCoursewareActivity>()
        AppDriver.waitUntil("the textbooks tab") { layOut(coursewares); AppDriver.texts(coursewares).containsAll(listOf("同步", "辅导书", "课外阅读")) }
        // Checking the row is not enough; the menu button confirms it, and the caller then shows
        // the choice.
        check(coursewares, "Module 1")
        coursewares.menuButton!!.performClick()
        returnTo(filter, coursewares)
        assertEquals("Module 1", filter.coursewareTextView.text.toString())

        filter.categoryLayout.performClick()
        val categories = AppDriver.follow<FilterCategoryActivity>()
        // A category is taken with a single tap on its row, with no separate confirm.
        tap(categories, "单项选择")
        returnTo(filter, categories)
        assertEquals("单项选择", filter.categoryTextView.text.toString())
    }

    @Test
    fun job51_theCartPicksOneCoursewareAndKnowledgesKeepingEarlierPicks() {
        val schoolbook = teacherClazz().schoolbooks.first()
        val textbooks = AppDriver.start<TextbookSelectActivity>(screen<TextbookSelectActivity>().putExtra("schoolbook", schoolbook))
        // The rows start collapsed, so each level is expanded before the courseware under it can
        // be checked.
        expand(textbooks, "同步")
        expand(textbooks, "同步练习")
        check(textbooks, "Unit 2 单元测试")
        textbooks.menuButton!!.performClick()
        val courseware = shadowOf(textbooks).resultIntent.getSerializableExtra("courseware") as Courseware2
        assertEquals("Unit 2 单元测试", courseware.name)

        // A knowledge picked earlier (id 3) is passed in. The result puts the new pick first and
        // keeps the earlier one after it.
        val earlier = arrayListOf(Knowledge().apply { id = 3; name = "一般现在时" })
        val knowledges = AppDriver.start<KnowledgeSelectActivity>(screen<KnowledgeSelectActivity>().putExtra("schoolbook", schoolbook).putExtra("knowledges", earlier))
        expand(knowledges, "名词")
        check(knowledges, "可数名词")
        knowledges.menuButton!!.performClick()
        @Suppress("UNCHECKED_CAST")
        val picked = shadowOf(knowledges).resultIntent.getSerializableExtra("knowledges") as List<Knowledge>
        assertEquals(listOf("可数名词", "一般现在时"), picked.map { it.name })

        // Opened again with these picks, whose rows start collapsed, and confirmed untouched, each picker gives them back.
        val again = AppDriver.start<TextbookSelectActivity>(screen<TextbookSelectActivity>().putExtra("schoolbook", schoolbook).putExtra("courseware", courseware))
        // rowOf is used here only to wait until the tree has loaded before confirming.
        rowOf(again, "同步")
        again.menuButton!!.performClick()
        assertEquals(courseware.id, (shadowOf(again).resultIntent.getSerializableExtra("courseware") as Courseware2?)?.id)
        val knowledgesAgain = AppDriver.start<KnowledgeSelectActivity>(screen<KnowledgeSelectActivity>().putExtra("schoolbook", schoolbook).putExtra("knowledges", ArrayList(picked)))
        rowOf(knowledgesAgain, "名词")
        knowledgesAgain.menuButton!!.performClick()
        @Suppress("UNCHECKED_CAST")
        assertEquals(picked.map { it.id }, (shadowOf(knowledgesAgain).resultIntent.getSerializableExtra("knowledges") as List<Knowledge>).map { it.id })
    }

    @Test
    fun aFilterChoiceIsSingleAndAllTypesClearsTheCategory() {
        val schoolbook = teacherClazz().schoolbooks.first()
        val category = QuestionCategory().apply { id = 1; name = "单词填空" }
        val filter = AppDriver.start<FilterMainActivity>(screen<FilterMainActivity>().putExtra("subject", schoolbook.subject).putExtra("schoolbook", schoolbook).putExtra("category", category))
        assertEquals("单词填空", filter.categoryTextView.text.toString())

        filter.coursewareLayout.performClick()
        val coursewares = AppDriver.follow<FilterCoursewareActivity>()
        // The courseware choice is single: checking Module 1 replaces Starter, and a second tap on
        // Module 1 clears it. Confirming therefore returns nothing, and the text becomes empty.
        check(coursewares, "Starter")
        check(coursewares, "Module 1")
        check(coursewares, "Module 1")
        coursewares.menuButton!!.performClick()
        returnTo(filter, coursewares)
        assertEquals("", filter.coursewareTextView.text.toString())

        filter.categoryLayout.performClick()
        val categories = AppDriver.follow<FilterCategoryActivity>()
        // Confirming the categories without a pick clears the category that the filter was opened
        // with.
        categories.menuButton!!.performClick()
        returnTo(filter, categories)
        assertEquals("", filter.categoryTextView.text.toString())
    }

    @Test
    fun anUnknownSchoolbookShowsTheServersErrorOnEachPicker() {
        // Id 999 is a schoolbook the server does not know, so each picker's request is expected to
        // fail with the same alert.
        val schoolbook = teacherClazz().schoolbooks.first().apply { id = 999 }
        for (screen in listOf(screen<TextbookSelectActivity>(), screen<KnowledgeSelectActivity>().putExtra("knowledges", arrayListOf<Knowledge>()), screen<FilterCategoryActivity>())) {
            val picker = AppDriver.start<Activity>(screen.putExtra("schoolbook", schoolbook))
            AppDriver.waitUntil("the error on ${picker.javaClass.simpleName}") { (ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog?)?.let { shadowOf(it).message?.toString() } == "接收数据失败, 请稍后重试. 如未解决请检查客户端版本." }
            // The alerts are reset so that the next picker's wait cannot match the alert left by
            // the previous one.
            ShadowAlertDialog.reset()
        }
    }

    /**
     * Each call logs in again and reads the class once the study fragment has loaded it.
     */
    private fun teacherClazz() = AppDriver.login<TeacherMainActivity>("teacher", "teacher123").let { main ->
        val study = main.fragmentManager.fragments.filterIsInstance<TeacherStudyFragment>().first()
        AppDriver.waitUntil("the teacher's class") { study.clazz != null }
        study.clazz!!
    }

    private inline fun <reified T : Activity> screen() = Intent(RuntimeEnvironment.getApplication(), T::class.java)

    /**
     * The caller's next started-for-result intent is taken from its shadow and given back with the
     * finished picker's result code and intent. A short settle follows so the caller can update
     * its views.
     */
    private fun returnTo(caller: Activity, done: Activity) {
        val request = shadowOf(caller).nextStartedActivityForResult
        shadowOf(caller).receiveResult(request.intent, shadowOf(done).resultCode, shadowOf(done).resultIntent)
        AppDriver.settle(300)
    }

    /**
     * Clicks the row's check view, the one with id R.id.check.
     */
    private fun check(activity: Activity, title: String) = rowOf(activity, title).findViewById<View>(R.id.check).performClick()

    /**
     * Clicks the row's indicator, which expands it.
     */
    private fun expand(activity: Activity, title: String) = rowOf(activity, title).findViewById<View>(R.id.indicator).performClick()

    /**
     * The row is the direct parent of the visible TextView whose text equals `title`. It is
     * searched for again after a fresh layout on each poll.
     */
    private fun rowOf(activity: Activity, title: String): View {
        var row: View? = null
        AppDriver.waitUntil("the row '$title'") { layOut(activity); row = shown(activity.window.decorView, title)?.parent as? View; row != null }
        return row!!
    }

    private fun layOut(activity: Activity) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    /**
     * The text must match exactly, and isShown requires the view and all its ancestors to be
     * visible, so text on a hidden pager page or in a collapsed row is skipped.
     */
    private fun shown(root: View, text: String): View? = AppDriver.views(root).firstOrNull { it is TextView && it.text.toString() == text && it.isShown }

    /**
     * The search starts at the view returned by `within`, which is the whole window by default.
     * From the matched text it climbs to the first view, itself included, that has a click
     * listener, and clicks that.
     */
    private fun tap(activity: Activity, text: String, within: () -> View? = { activity.window.decorView }) {
        var target: View? = null
        AppDriver.waitUntil("'$text' on ${activity.javaClass.simpleName}") { layOut(activity); target = within()?.let { shown(it, text) }; target != null }
        generateSequence(target) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        AppDriver.settle(200)
    }
}
