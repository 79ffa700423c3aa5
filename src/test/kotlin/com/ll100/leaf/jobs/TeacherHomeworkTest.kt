/*
 * Drives the teacher's homework screens end to end under Robolectric, against a server started
 * before each test: listing and deleting workathons, publishing a courseware to a group, viewing a
 * homework's details and charts, checking and revising answers, and managing groups. Each test
 * logs in through AppDriver and posts Form requests for what a student or teacher does first. It
 * then taps real views and hands results between activities with returnTo. Views are only measured
 * when asked, so helpers call layOut before looking for children, and waitUntil polls until
 * asynchronous loads land. Most tests check both what the screen shows and what the server kept,
 * through a fresh request.
 */
package com.ll100.leaf.jobs

import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.os.Looper
import android.os.Parcel
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.AdapterView
import android.widget.NumberPicker
import com.ll100.bang_chinese.R
import com.github.mikephil.charting.charts.PieChart
import com.ll100.leaf.client.AnswerSheetListRequest
import com.ll100.leaf.client.ApiRequest
import com.ll100.leaf.client.AuthorizedRequest
import com.ll100.leaf.client.ClazzGroupsRequest
import com.ll100.leaf.client.WorkathonList
import com.ll100.leaf.client.WorkathonersRequest
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.SubmissionStatus
import com.ll100.leaf.testing.AppDriver
import com.ll100.leaf.testing.StandInServer
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.teacher_homework.CheckQuestionActivity
import com.ll100.leaf.ui.teacher_homework.CheckTestPaperActivity
import com.ll100.leaf.ui.teacher_homework.ClazzListActivity
import com.ll100.leaf.ui.teacher_homework.GroupCreateActivity
import com.ll100.leaf.ui.teacher_homework.GroupEditActivity
import com.ll100.leaf.ui.teacher_homework.GroupMainActivity
import com.ll100.leaf.ui.teacher_homework.GroupStudentsFragment
import com.ll100.leaf.ui.teacher_homework.HomeworkCheckListView
import com.ll100.leaf.ui.teacher_homework.HomeworkContainerFragment
import com.ll100.leaf.ui.teacher_homework.HomeworkDetailFragment
import com.ll100.leaf.ui.teacher_homework.HomeworkDetailFragment2
import com.ll100.leaf.ui.teacher_homework.HomeworkInfoFragment
import com.ll100.leaf.ui.teacher_homework.HomeworkMainActivity
import com.ll100.leaf.ui.teacher_homework.PublishCoursewareContainerActivity
import com.ll100.leaf.ui.teacher_homework.PublishFilterDialog
import com.ll100.leaf.ui.teacher_homework.PublishMainActivity
import com.ll100.leaf.ui.teacher_homework.PublishSuccessDialog
import com.ll100.leaf.ui.teacher_homework.PublishTextbookCoursewareListActivity
import com.ll100.leaf.ui.teacher_homework.QuestionReviseActivity
import com.ll100.leaf.ui.teacher_homework.TextbookListFragment
import com.ll100.leaf.ui.teacher_homework.WorkathonersQuestionStateActivity
import com.ll100.leaf.ui.teacher_homework.WorkathonListFragment
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The Robolectric runner runs framework code on the JVM; shadowOf is what reaches the main looper,
 * dialogs and activity results used throughout.
 */
@RunWith(RobolectricTestRunner::class)
class TeacherHomeworkTest {
    /**
     * Set only in startServer: a new instance is started before every test and stopped after it,
     * so records one test posts are made on that test's own server.
     */
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer().start()
    }

    @After
    fun stopServer() = server.stop()

    /** A form posted through the app's client with the session it holds, for what another user does first. */
    class Form(path: String, vararg fields: Pair<String, String>) : ApiRequest<Any>(), AuthorizedRequest {
        // endpoint is a path such as /v2/teachers/1/workathons; each pair becomes one form field
        // in vararg order, and with no pairs the form is empty.
        init {
            endpoint = path
            fields.forEach { addFormField(it.first, it.second) }
        }

        // Every Form is sent as a POST whose body holds the fields added in init, so the same
        // class serves any endpoint a test needs to post to.
        override fun buildRequest(baseUrl: String): Request = buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }

    /**
     * Page 0 of the main pager is the homework tab; the helpers below look for that tab's
     * fragments in the activity's fragment manager.
     */
    private fun homeworkTab(): TeacherMainActivity {
        val main = AppDriver.login<TeacherMainActivity>("teacher", "teacher123")
        main.viewPager.currentItem = 0
        return main
    }

    /**
     * Several WorkathonListFragment instances exist at once, told apart by their "filter"
     * argument: null is the full list, "unfinished" another; single throws unless exactly one
     * matches.
     */
    private fun workathonList(main: TeacherMainActivity, filter: String?) =
            main.fragmentManager.fragments.filterIsInstance<WorkathonListFragment>().single { it.arguments.getString("filter") == filter }

    /**
     * Robolectric lays nothing out by itself, so the view is measured and placed at 1080 wide; a
     * RecyclerView only attaches rows that fit the height, so callers pass 20000 or 40000 when
     * every row must exist, which in job36 also reaches the end of the first page.
     */
    private fun layOut(view: View, height: Int = 4000) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, height)
    }

    /**
     * The decor view is the window's root, so the whole screen is measured and not just the
     * content area.
     */
    private fun layOut(activity: Activity) = layOut(activity.window.decorView)

    private fun row(activity: Activity, list: RecyclerView, text: String): View {
        var found: View? = null
        // Layout is redone on each poll because rows appear only once data has arrived and a
        // layout pass has run.
        AppDriver.waitUntil("a row showing $text") {
            layOut(activity)
            found = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in AppDriver.texts(it) }
            found != null
        }
        // found is read only after the wait returns, when the predicate last saw it non-null.
        return found!!
    }

    private fun alerted(message: String) = AppDriver.waitUntil("the alert \"$message\"") {
        // A missing dialog or a null message yields null, which never equals the text, so the wait
        // continues; the match is exact.
        ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == message
    }

    private fun clickItem(activity: Activity, list: AdapterView<*>, text: String) {
        layOut(activity)
        // first throws if no attached child shows the text; the child index is passed as the
        // position to performItemClick, as a tap on that row would.
        val index = (0 until list.childCount).first { text in AppDriver.texts(list.getChildAt(it)) }
        list.performItemClick(list.getChildAt(index), index, list.getItemIdAtPosition(index))
    }

    private fun clickItemView(activity: Activity, list: AdapterView<*>, text: String): View {
        layOut(activity)
        // Returns the cell without tapping it, so a test can read its texts or tap it later.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { text in AppDriver.texts(it) }
    }

    private fun confirm() {
        (AppDriver.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the click posted, such as dismissing the dialog and
        // starting a request, before the caller continues; the cast fails if the latest dialog is
        // not an AlertDialog.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the picker behind a label, turns its wheel to `index` and confirms; gives the choices the wheel offered. */
    private fun pick(label: View, index: Int): List<String> {
        label.performClick()
        // The wheel is searched in the dialog's whole view tree; single requires exactly one
        // NumberPicker there.
        val wheel = views((AppDriver.latestDialog() as AlertDialog).window.decorView).filterIsInstance<NumberPicker>().single()
        wheel.value = index
        confirm()
        // Read from the same wheel after confirming; in job37 the unit wheel offers a single
        // entry.
        return wheel.displayedValues.toList()
    }

    /** Hands the result of a finished screen back to the one that started it, as Android does: parcelled, so a copy. */
    private fun returnTo(caller: Activity, finished: Activity) {
        // receiveResult is used only once the finished screen has called finish.
        AppDriver.waitUntil("${finished.javaClass.simpleName} to finish") { finished.isFinishing }
        // Robolectric matches finished.intent to the request that caller started, so the finished
        // screen must have been started by caller; the result code and data are those the finished
        // screen set.
        shadowOf(caller).receiveResult(finished.intent, shadowOf(finished).resultCode, shadowOf(finished).resultIntent?.let { parcelled(it) })
    }

    /** The intent as Android hands it over: parcelled, so a copy. */
    private fun parcelled(intent: Intent): Intent {
        val parcel = Parcel.obtain()
        intent.writeToParcel(parcel, 0)
        // Rewinding to 0 is what makes createFromParcel read what writeToParcel just wrote; the
        // parcel is recycled only after the copy is made.
        parcel.setDataPosition(0)
        return Intent.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }

    /** A student hands in the Unit 1 test (homework 1, of workathon 1, unless another is named) as the student app sends it; the text question waits for a check. */
    private fun handIn(login: String = "student", password: String = "student123", homework: Long = 1) {
        val student = AppDriver.login<StudentMainActivity>(login, password)
        // The paper reply is parsed into an untyped map whose numbers are Doubles, so the id is
        // turned into a Long before it goes into the answer sheet path.
        val paper = student.executeRequest(Form("/v2/students/homeworks/$homework/paper")).blockingFirst() as Map<*, *>
        // Seven items are answered; i_7 carries a match rate of 0.8 and not text.
        student.executeRequest(Form("/v2/students/homework_papers/${(paper["id"] as Double).toLong()}/answer_sheet", "spent_time" to "300",
                "i_1[answer_text]" to "B", "i_2[answer_text]" to "F", "i_3[answer_text]" to "am", "i_4[answer_text]" to "is", "i_5[answer_text]" to "A",
                "i_6[answer_text]" to "Good morning!", "i_7[answer_match_rate]" to "0.8")).blockingFirst()
        AppDriver.aSecondLater()
        // Logging out lets the next login, usually the teacher's, start with no student session.
        student.userStore.logout()
    }

    private fun homeworkDetail(main: TeacherMainActivity): HomeworkMainActivity {
        // The card is found by its remark, and the course item is tapped inside that card's own
        // nested list.
        val card = row(main, workathonList(main, null).recyclerView, "备注: 本周完成")
        clickItem(main, card.findViewById(R.id.workathon_card_list_view), "Unit 1 单元测试")
        val homework = AppDriver.follow<HomeworkMainActivity>()
        // Three tabs are awaited because page 0 (info), 1 (details) and 2 (statistics) are all
        // reached by index later.
        AppDriver.waitUntil("the homework's tabs") { homework.viewPager.adapter?.count == 3 }
        return homework
    }

    /**
     * Selecting the page and laying out makes the pager create its fragment; last() picks the
     * newest of that type, since a reloaded adapter can leave older instances behind.
     */
    private inline fun <reified T : Fragment> page(homework: HomeworkMainActivity, index: Int): T {
        homework.viewPager.currentItem = index
        layOut(homework)
        return homework.fragmentManager.fragments.filterIsInstance<T>().last()
    }

    /** The publish screen for the seeded class, reached by the homework tab's button. */
    private fun publishScreen(main: TeacherMainActivity): PublishMainActivity {
        // single requires the homework tab to hold exactly one HomeworkContainerFragment; its
        // floating button opens the class list.
        main.fragmentManager.fragments.filterIsInstance<HomeworkContainerFragment>().single().floatingDraggableActionButton.performClick()
        val clazzes = AppDriver.follow<ClazzListActivity>()
        row(clazzes, clazzes.recyclerView, "七年级(1)班").performClick()
        // The return type fixes the screen followed to PublishMainActivity.
        return AppDriver.follow()
    }

    private fun groupPage(groups: GroupMainActivity, name: String): GroupStudentsFragment {
        // The adapter count is 0 before the groups load, so the wait holds until a page carries
        // the title.
        AppDriver.waitUntil("the group $name") { (0 until (groups.viewPager.adapter?.count ?: 0)).any { groups.viewPager.adapter!!.getPageTitle(it) == name } }
        groups.viewPager.currentItem = (0 until groups.viewPager.adapter!!.count).first { groups.viewPager.adapter!!.getPageTitle(it) == name }
        layOut(groups)
        // last() again favours the fragment made after the latest reload, matched by the group's
        // name.
        return groups.fragmentManager.fragments.filterIsInstance<GroupStudentsFragment>().last { it.group.name == name }
    }

    /** Taps the chart of the question numbered `no` on the statistics tab. */
    private fun questionState(homework: HomeworkMainActivity, no: String): WorkathonersQuestionStateActivity {
        val stats = page<HomeworkDetailFragment2>(homework, 2)
        var chart: PieChart? = null
        AppDriver.waitUntil("the chart of question $no") {
            // 20000 tall so every chart row of the statistics list is attached.
            layOut(stats.recyclerView, 20000)
            // Each chart's centre text is its question number, which is how the wanted one is told
            // apart.
            chart = views(stats.recyclerView).filterIsInstance<PieChart>().firstOrNull { it.centerText == no }
            chart != null
        }
        // A down and then an up at (5, 5), both at time 0, form a tap on the chart, which opens
        // the per-question screen that follow returns.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { chart!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 5f, 5f, 0)) }
        return AppDriver.follow()
    }

    /**
     * Depth first, each view before its descendants, so filterIsInstance finds views at any depth.
     */
    private fun views(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    @Test
    fun job36_theHomeworkListPagesAndDeletesAWorkathonWithinThirtyMinutes() {
        val main = homeworkTab()
        repeat(9) {
            main.executeRequest(Form("/v2/teachers/1/workathons", "stage" to "home", "homeworks_attributes[0][courseware_id]" to "102",
                    "workathoners_attributes[0][student_id]" to "1")).blockingFirst()
        }
        val list = workathonList(main, null)
        list.onRefresh()
        AppDriver.waitUntil("the first page") { list.workathonRecycleAdapter.data.size == 10 }
        layOut(list.recyclerView, 40000)
        AppDriver.waitUntil("the second page") { list.workathonRecycleAdapter.data.size == 11 }
        layOut(list.recyclerView, 40000)
        // Only workathon cards carry a delete view, which leaves out any other rows the list
        // shows.
        val cards = (0 until list.recyclerView.childCount).map { list.recyclerView.getChildAt(it) }.filter { it.findViewById<View>(R.id.workathon_card_delete) != null }
        assertEquals(11, cards.size)
        assertTrue(AppDriver.texts(cards.last()).containsAll(listOf("七年级(1)班", "张老师", "Unit 1 单元测试")))
        // The last card's delete button is hidden while the first card, posted moments ago, can be
        // deleted.
        assertEquals(View.GONE, cards.last().findViewById<View>(R.id.workathon_card_delete).visibility)

        cards.first().findViewById<View>(R.id.workathon_card_delete).performClick()
        confirm()
        AppDriver.waitUntil("the deleted card to go") { list.workathonRecycleAdapter.data.size == 10 }
        // A fresh fetch of up to 20 confirms the server kept the deletion: 11 minus 1 leaves 10.
        val held = main.executeRequest(WorkathonList().buildMultipartBuilder().expandEndpoint(null).withLimit(20)).blockingFirst()
        assertEquals(10, held.size)
    }

    @Test
    fun job37_homeworkChosenByUnitIsPublishedToAGroup() {
        val main = homeworkTab()
        val publish = publishScreen(main)
        // After 600 ms of idling the publish screen has started the courseware picker that follow
        // picks up next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val picker = AppDriver.follow<PublishCoursewareContainerActivity>()

        val units = picker.fragmentManager.findFragmentByTag("PublishTextbookListContainerFragment") as TextbookListFragment
        // The container gains its click listener once the unit modules have loaded, which is what
        // the wait looks for.
        AppDriver.waitUntil("the unit modules") { units.filterContainer.hasOnClickListeners() }
        units.filterContainer.performClick()
        val filter = AppDriver.follow<PublishFilterDialog>()
        filter.moduleText.performClick()
        confirm()
        filter.confirmButton.performClick()
        // The filter is an activity, so its choice reaches the picker only through returnTo.
        returnTo(picker, filter)
        AppDriver.waitUntil("the chosen unit") { units.filterUnitTextView.text == "Unit 1 Good morning!" }
        // Reopened on Starter: another module, then Starter again, shows Starter and its units
        units.filterContainer.performClick()
        val refilter = AppDriver.follow<PublishFilterDialog>()
        // Wheel index 1, then 0, selects another module and returns to the first.
        listOf(1, 0).forEach { pick(refilter.moduleText, it) }
        assertEquals("Starter", refilter.moduleText.text.toString())
        assertEquals(listOf("Unit 1 Good morning!"), pick(refilter.unitText, 0))
        refilter.cancelButton.performClick()
        // The class's practice row has its own nested list, in which the practice entry is tapped.
        clickItem(picker, row(picker, units.recyclerView, "同步").findViewById(R.id.teacher_publish_select_unit_group_list), "同步练习")
        val coursewares = AppDriver.follow<PublishTextbookCoursewareListActivity>()
        row(coursewares, coursewares.recyclerView, "(单元测试)Unit 1 单元测试").findViewById<View>(R.id.title_layout).performClick()
        coursewares.menuButton!!.performClick()
        returnTo(picker, coursewares)
        picker.menuButton!!.performClick()
        // Results climb one screen at a time: course list to picker, then picker to the publish
        // screen.
        returnTo(publish, picker)

        publish.studentItem.performClick()
        val groups = AppDriver.follow<GroupMainActivity>()
        // Two pages: all students and the one seeded group.
        AppDriver.waitUntil("the groups") { groups.viewPager.adapter?.count == 2 }
        groups.viewPager.currentItem = 1
        layOut(groups)
        val group = groups.fragmentManager.fragments.filterIsInstance<GroupStudentsFragment>().single { it.group.name == "第一组" }
        group.studentshipSelectAllLayout.performClick()
        group.studentSelectedFloatButton.performClick()
        returnTo(publish, groups)
        // Selecting all of the seeded group yields one chosen student.
        assertEquals("1", publish.studentNumberTextView.text.toString())

        publish.menuButton!!.performClick()
        // Publishing can take up to 30 s before the success dialog shows.
        AppDriver.waitUntil("the published homework", 30000) { ShadowDialog.getShownDialogs().any { it is PublishSuccessDialog } }
        val success = ShadowDialog.getShownDialogs().filterIsInstance<PublishSuccessDialog>().single()
        layOut(success.window.decorView)
        val shown = AppDriver.texts(success.window.decorView)
        // Only the suffix is matched because a bracketed label, such as a type in parentheses,
        // comes before the name.
        assertTrue(shown.toString(), "七年级(1)班" in shown && shown.any { it.endsWith(")Unit 1 单元测试") })
        success.confirmButton.performClick()
        assertTrue(publish.isFinishing)

        val list = workathonList(main, "unfinished")
        // The unfinished list grows from 2 to 3, and the new workathon comes first.
        AppDriver.waitUntil("the new workathon on the list") { list.workathonRecycleAdapter.data.size == 3 }
        val published = list.workathonRecycleAdapter.data.first()
        assertEquals(listOf("Unit 1 单元测试"), published.homeworks.map { it.courseware.name })
        val students = main.executeRequest(WorkathonersRequest().prepare().withWorkathon(published)).blockingFirst()
        assertEquals(listOf("李明"), students.map { it.student!!.name })
    }

    @Test
    fun job38_theHomeworkDetailShowsTheWorkAllowsTheAnswersAndChartsEachQuestion() {
        val teacher = homeworkTab()
        // The reply carries the new student's id as a Double, used below for the third
        // workathoner.
        val added = teacher.executeRequest(Form("/v2/teachers/clazzes/1/students", "username" to "孙强")).blockingFirst() as Map<*, *>
        // The Unit 1 test for the class's three students: workathon 3, homework 7, first on the list
        teacher.executeRequest(Form("/v2/teachers/1/workathons", "stage" to "home", "remark" to "本周完成", "homeworks_attributes[0][courseware_id]" to "101",
                "workathoners_attributes[0][student_id]" to "1", "workathoners_attributes[1][student_id]" to "2",
                "workathoners_attributes[2][student_id]" to "${(added["id"] as Double).toLong()}")).blockingFirst()
        teacher.userStore.logout()
        // Two of the three students hand in homework 7; the third does not, so that student's cell
        // shows as not finished.
        handIn(homework = 7)
        handIn("student2", "student234", 7)
        val main = homeworkTab()
        val homework = homeworkDetail(main)
        val info = page<HomeworkInfoFragment>(homework, 0)
        // 1920 tall so every cell of the grid is attached before texts are read.
        layOut(homework.window.decorView, 1920)
        val shown = AppDriver.texts(info.workathonerGridView)
        assertTrue(shown.toString(), shown.containsAll(listOf("李明", "王芳", "孙强")))
        val cell = clickItemView(homework, info.workathonerGridView, "李明")
        assertTrue(AppDriver.texts(clickItemView(homework, info.workathonerGridView, "孙强")).contains("未完成"))
        cell.performClick()
        // Tapping a student who handed in opens that student's paper.
        AppDriver.follow<TestPaperPageActivity>()

        val detail = page<HomeworkDetailFragment>(homework, 1)
        detail.allowDisplayButton.performClick()
        confirm()
        AppDriver.waitUntil("the answers allowed") { detail.accessAnswerTextView.text == "已允许" }
        val held = main.executeRequest(WorkathonList().buildMultipartBuilder().expandEndpoint(null).withLimit(10)).blockingFirst()
        // The server records allowDisplayCorrect on homework 7 of workathon 3.
        assertTrue(held.single { it.id == 3L }.homeworks.single { it.id == 7L }.allowDisplayCorrect)

        val state = questionState(homework, "1")
        // Question 1 was answered B, which the state screen shows as correct.
        AppDriver.waitUntil("李明's answer") { layOut(state); AppDriver.texts(state).containsAll(listOf("李明", "正确")) }
    }

    @Test
    fun job39_answersAreCheckedSheetBySheetAndRevisedAndTheServerKeepsTheChecks() {
        handIn()
        handIn("student2", "student234")
        val main = homeworkTab()
        val homework = homeworkDetail(main)
        homework.menuButton!!.performClick()
        val check = AppDriver.follow<CheckTestPaperActivity>()
        AppDriver.waitUntil("the questions to check") { layOut(check); views(check.checkPreviewRecycleView).any { it is HomeworkCheckListView } }
        val pending = views(check.checkPreviewRecycleView).filterIsInstance<HomeworkCheckListView>().single()
        // A single question needs checking: the text question; the choices were marked on hand-in.
        assertEquals(1, pending.childCount)
        pending.getChildAt(0).performClick()
        val question = AppDriver.follow<CheckQuestionActivity>()
        // Two sheets: the first gets 4 and the second 2.5, and after each save the count of sheets
        // left drops from 2 to 1.
        listOf(2 to "4", 1 to "2.5").forEach { (left, score) ->
            AppDriver.waitUntil("$left sheets to check") { layOut(question); "待批改 $left 份" in AppDriver.texts(question) }
            question.recyclerView.getChildAt(0).findViewById<EditText>(R.id.homework_check_subjective_score).setText(score)
            question.menuButton!!.performClick()
        }
        returnTo(check, question)
        returnTo(homework, check)
        // The old adapter is kept so the wait below can tell when the homework has reloaded.
        val pages = homework.viewPager.adapter
        confirm()
        // The server's stats count both papers of homework 1 as checked.
        AppDriver.waitUntil("the homework checked") { main.executeRequest(WorkathonList().buildMultipartBuilder().expandEndpoint(null).withLimit(10)).blockingFirst()
                .single { it.id == 1L }.homeworkStatsMapping[1L]!!.checkedHomeworkPapersCount == 2 }
        AppDriver.waitUntil("the homework reloaded") { homework.viewPager.adapter !== pages }
        val stats = page<HomeworkDetailFragment2>(homework, 2)
        // Question 5 is worth 5 per sheet, so two sheets give 10 points: 4 + 2.5 = 6.5 is 65%,
        // leaving 35%, which the chart labels in that order.
        AppDriver.waitUntil("question 5 at 6.5 of 10") { layOut(stats.recyclerView, 20000)
                views(stats.recyclerView).filterIsInstance<PieChart>().any { it.centerText == "5" && AppDriver.texts(it.parent as View) == listOf("35%  65%") } }

        val state = questionState(homework, "3")
        row(state, state.checkedRecycleView, "李明").performClick()
        val revise = AppDriver.follow<QuestionReviseActivity>()
        // A lone "." first: it is no score, so nothing is sent and the row takes the next revision
        listOf(".", "1").forEach { score ->
            row(revise, revise.recyclerView, "is").findViewById<View>(R.id.question_revise_item_button).performClick()
            (AppDriver.latestDialog() as AlertDialog).findViewById<EditText>(R.id.question_revise_score_edit_text).setText(score)
            confirm()
        }
        AppDriver.waitUntil("the revised score") { layOut(revise); AppDriver.texts(revise).any { it.startsWith("得分: 1") } }
        revise.onBackPressed()
        returnTo(state, revise)
        // Filtering on questions 5 and 3 yields three scores per sheet: question 5, then question
        // 3's two inputs; sorting by the negated id puts 5 first.
        val sheets = main.executeRequest(AnswerSheetListRequest().buildMultipartBuilder().withHomework(homework.homework)).blockingFirst()
        // stripTrailingZeros then toPlainString turns 4.0 into "4" and 2.50 into "2.5"; the
        // revised "is" input now scores 1 for the first student.
        assertEquals(listOf(listOf("4", "2", "1"), listOf("2.5", "2", "2")), sheets.sortedBy { it.studentId }.map { sheet ->
            sheet.userInputs.filter { it.questionId in listOf(5L, 3L) }.sortedBy { -it.questionId }.map { it.score!!.stripTrailingZeros().toPlainString() } })
    }

    @Test
    fun job37_groupsAreCreatedRenamedAndDeletedAndANamelessOneIsRefused() {
        val main = homeworkTab()
        val publish = publishScreen(main)
        // The students button gains its listener once the class's students have loaded.
        AppDriver.waitUntil("the class's students") { publish.studentItem.hasOnClickListeners() }
        publish.studentItem.performClick()
        val groups = AppDriver.follow<GroupMainActivity>()
        val all = groupPage(groups, "全部学生")
        assertEquals(listOf("李明", "王芳"), AppDriver.texts(all.studentsListView))
        all.studentshipSelectAllLayout.performClick()
        all.studentAddFloatButton.performClick()
        val create = AppDriver.follow<GroupCreateActivity>()
        AppDriver.waitUntil("the class's students") { create.studentsListView.adapter != null }
        // Saving without a name is refused with an alert.
        create.menuButton!!.performClick()
        alerted("分组名称不能为空")
        create.nameEditText.setText("提高组")
        // A single student is tapped in the new group's list; the rename step later confirms that
        // student alone is kept.
        clickItem(create, create.studentsListView, "王芳")
        create.menuButton!!.performClick()
        returnTo(groups, create)

        groupPage(groups, "提高组").studentEditFloatButton.performClick()
        val edit = AppDriver.follow<GroupEditActivity>()
        AppDriver.waitUntil("the class's students") { edit.studentsListView.adapter != null }
        assertEquals("提高组", edit.nameEditText.text.toString())
        edit.nameEditText.setText("拓展组")
        edit.menuButton!!.performClick()
        returnTo(groups, edit)
        val renamed = groupPage(groups, "拓展组")
        assertEquals(listOf("王芳"), renamed.group.students.map { it.name })

        renamed.studentEditFloatButton.performClick()
        val delete = AppDriver.follow<GroupEditActivity>()
        delete.deleteButton.performClick()
        confirm()
        returnTo(groups, delete)
        // Deleting leaves two pages again, and the server keeps only the seeded group.
        AppDriver.waitUntil("the group gone") { groups.viewPager.adapter?.count == 2 }
        assertEquals(listOf("第一组"), main.executeRequest(ClazzGroupsRequest().prepare().withClazz(publish.clazz)).blockingFirst().map { it.name })
    }

    @Test
    fun publishingNeedsCoursewareAndStudentsChosen() {
        val publish = publishScreen(homeworkTab())
        // The picker it opens, for a class with no schoolbook of its own in a grade with none, says there is none and closes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // The picker's intent is copied through a parcel, so the clazz read below is a new object
        // whose change reaches only this start.
        val opened = parcelled(AppDriver.nextStarted()!!)
        // The grade code is changed and the schoolbook list emptied, so the picker has no
        // schoolbook to offer.
        opened.putExtra("clazz", (opened.getSerializableExtra("clazz") as Grade2).apply { gradeCode = "grade09"; schoolbooks = emptyList() })
        val picker = AppDriver.start<PublishCoursewareContainerActivity>(opened)
        alerted("暂无可用教材")
        confirm()
        assertTrue(picker.isFinishing)
        AppDriver.waitUntil("the class's students") { publish.studentItem.hasOnClickListeners() }
        publish.menuButton!!.performClick()
        // Publishing with no courseware chosen is refused.
        alerted("尚未选择作业")
        publish.studentItem.performClick()
        val groups = AppDriver.follow<GroupMainActivity>()
        val all = groupPage(groups, "全部学生")
        all.studentshipSelectAllLayout.performClick()
        // The selected button stays hidden after select all on the all-students page.
        assertEquals(View.GONE, all.studentSelectedFloatButton.visibility)
    }

    @Test
    fun aCheckNeedsEveryBlankScoredWithinItsShare() {
        handIn()
        val homework = homeworkDetail(homeworkTab())
        homework.menuButton!!.performClick()
        val check = AppDriver.follow<CheckTestPaperActivity>()
        AppDriver.waitUntil("the questions to check") { layOut(check); views(check.checkPreviewRecycleView).any { it is HomeworkCheckListView } }
        views(check.checkPreviewRecycleView).filterIsInstance<HomeworkCheckListView>().single().getChildAt(0).performClick()
        val question = AppDriver.follow<CheckQuestionActivity>()
        // Saving before any score is entered is refused.
        question.menuButton!!.performClick()
        alerted("请批改每一空")
        layOut(question)
        // 9 is outside the 0 to 5 share of this blank, so the save is refused again.
        question.recyclerView.getChildAt(0).findViewById<EditText>(R.id.homework_check_subjective_score).setText("9")
        question.menuButton!!.performClick()
        alerted("分数应在 0 到 5 之间")
        val sheet = homework.executeRequest(AnswerSheetListRequest().buildMultipartBuilder().withHomework(homework.homework)).blockingFirst().single()
        // Question 5 stays pending on the server, so neither refused save was stored.
        assertEquals(SubmissionStatus.pending, sheet.userInputs.single { it.questionId == 5L }.status)
    }
}
