/*
 * Shows error records one per page in a view pager, filtered by the textbook and by the optional
 * unit, courseware and category ids read from the intent. onSessionReady reads the extras and sets
 * up the header and floating menu. It then builds a PagedList from 50 and the passed error count,
 * whose loader sends a records request for each offset, and the pager takes its page count from
 * that list's itemAmount. The viewed page index is stored in the user store under pageCachedKey on
 * each page change and restored on open. The two menu buttons request a redo or strengthen exam
 * with the same filters, then open the exam page with the result and finish this activity.
 */
package com.ll100.leaf.ui.student_errorbag

import android.app.Fragment
import android.app.FragmentManager
import android.content.Context
import android.os.Bundle
import android.support.v13.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.TextView
import com.github.clans.fab.FloatingActionButton
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.client.ErrorbagRecordsRequest
import com.ll100.leaf.client.ErrorbagStrengthenExamsRequest
import com.ll100.leaf.client.RedoExamsRequest
import com.ll100.leaf.model.Answer
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Titled
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.ExamTestFragment
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionMenu
import com.ll100.leaf.ui.common.widget.ScrollControlViewPager
import com.ll100.leaf.core.PagedList
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor

@Version(R.layout.activity_errorbag_detail)
class RecordPageActivity : AccountActivity() {

    val titleTextView: TextView by bindView(R.id.error_detail_title)

    val countTextView: TextView by bindView(R.id.error_detail_count)

    val currentNumTextView: TextView by bindView(R.id.error_detail_current_num)

    val viewPager: ScrollControlViewPager by bindView(R.id.error_detail_viewpager)

    val redoFloatingActionButton: FloatingActionButton by bindView(R.id.error_redo)

    val strengthenFloatingActionButton: FloatingActionButton by bindView(R.id.error_strength)

    val floatingDraggableActionMenu: FloatingDraggableActionMenu by bindView(R.id.floating_action_button_menu)

    lateinit var schoolbook: Textbook
    private var heading: Titled? = null
    /**
     * Each of these id lists holds at most one id, taken from its optional intent extra, and stays
     * empty when the extra is missing or not a Long.
     */
    private val unitIds = arrayListOf<Long>()
    private val coursewareIds = arrayListOf<Long>()
    private val categoryIds = arrayListOf<Long>()
    /**
     * Key under which the last viewed page index is kept in userStore.unitPagesMapping, so
     * reopening with the same key returns to the same page.
     */
    lateinit var pageCachedKey: String

    /**
     * Gives the pager its count, so it must be built before the adapter is attached.
     */
    lateinit var errorbagRecordPaginations: PagedList<Answer>

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        // The schoolbook and heading extras must be present, because these non-safe casts throw on
        // null, unlike the safe casts used for the id extras.
        schoolbook = intent.getSerializableExtra("schoolbook") as Textbook
        heading = intent.getSerializableExtra("heading") as Titled
        pageCachedKey = intent.getStringExtra("pageCachedKey")
        (intent.getSerializableExtra("unitId") as? Long)?.let { unitIds.add(it) }
        (intent.getSerializableExtra("coursewareId") as? Long)?.let { coursewareIds.add(it) }
        (intent.getSerializableExtra("categoryId") as? Long)?.let { categoryIds.add(it) }
        // Defaults to 0 when the extra is missing; the same number is shown in the count label and
        // passed to the paged list.
        val errorCount = intent.getIntExtra("errorCount", 0)

        countTextView.text = errorCount.toString()

        setupToolbar()
        setToolbarTitle("错题详解")
        titleTextView.text = heading!!.title

        floatingDraggableActionMenu.visibility = View.VISIBLE;
        floatingDraggableActionMenu.setClosedOnTouchOutside(true);
        redoFloatingActionButton.setImageResource(R.drawable.menu_icon_repeat)
        strengthenFloatingActionButton.setImageResource(R.drawable.menu_icon_strengthen)

        bindActionButtons()

        errorbagRecordPaginations = PagedList(50, errorCount)
        // The loader receives an offset for each page to fetch and sends a records request
        // carrying the same filters as the exam requests below.
        errorbagRecordPaginations.loadPages { offset, limit ->
            executeRequest(ErrorbagRecordsRequest().apply {
                buildMultipartBuilder().setSchoolbook(schoolbook).setUnitIds(unitIds).setCoursewareIds(coursewareIds).setQuestionCategoryIds(categoryIds).setOffset(offset)
            })
        }

        // The adapter is set before restorePageIndex, because ViewPager ignores setCurrentItem
        // while it has no adapter with pages.
        viewPager.adapter = RecordPagerAdapter(this, fragmentManager)
        restorePageIndex()
        // The listener is added after the restore, so the restore does not fire onPageSelected;
        // restorePageIndex therefore sets the number label itself.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                userStore.unitPagesMapping.put(pageCachedKey, position)
                // Positions are zero-based and the label is one-based, so position 0 shows 1.
                currentNumTextView.text = (position + 1).toString()
            }
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })
    }

    /**
     * Reads the index stored for pageCachedKey and falls back to 0 when none is stored. For
     * example, a first visit opens page 0 and the label shows 1.
     */
    private fun restorePageIndex() {
        val cache = userStore.unitPagesMapping
        val position = cache.getValue(pageCachedKey) ?: 0
        viewPager.currentItem = position
        currentNumTextView.text = (position + 1).toString()

    }

    private fun bindActionButtons() {
        redoFloatingActionButton.setOnClickListener { createRedoExam() }
        strengthenFloatingActionButton.setOnClickListener { createStrengthenExam() }
    }

    /**
     * Builds a new RecordFragment for each index, passing the index and the schoolbook. Each
     * fragment loads its own record.
     */
    inner class RecordPagerAdapter(private val context: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(i: Int): Fragment {
            return createPageFragment(i)
        }

        override fun getCount(): Int {
            return errorbagRecordPaginations.itemAmount
        }

        private fun createPageFragment(i: Int): RecordFragment {
            return RecordFragment.newInstance(i, context, schoolbook)
        }
    }

    /**
     * Shows a progress dialog and requests a redo exam with the heading and filters. On the main
     * thread it opens ExamPageActivity in testing mode with the returned exam. On failure it shows
     * the error through alertError.
     */
    private fun createRedoExam() {
        showProgress("正在创建新试卷...")
        executeRequest(RedoExamsRequest().apply {
            buildMultipartBuilder().setHeading(heading).setUnitIds(unitIds).setCoursewareIds(coursewareIds).setQuestionCategoryIds(categoryIds).setSchoolbook(schoolbook)
        }).observeOn(AndroidSchedulers.mainThread()).subscribe({ exam ->
            val bundle = Bundle()
            // Pairs whose value is null are skipped, and each remaining pair is added through its
            // own bundleOf call.
            arrayOf<Pair<String, Any?>>(
                    "schoolbook" to schoolbook,
                    "exam" to exam,
                    "testing" to true,
                    "previewFragmentClass" to ExamTestFragment::class.java).forEach { pair ->
                if (pair.second != null) {
                    bundle.putAll(bundleOf(pair.first to pair.second!!))
                }
            }
            // This extra is passed alongside the others, and the enter animation below slides the
            // exam page in from the bottom.
            bundle.putBoolean("intentInBottomOutBottom", true)
            startActivity(intentFor<ExamPageActivity>().putExtras(bundle))
            // This call must follow startActivity to apply to that transition; the exit value 0
            // gives this activity no exit animation.
            overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
            dismissDialog()
            // Finishing removes this page from the back stack, so leaving the exam does not return
            // here.
            finish()
        }, {e ->
            alertError(e)
        })
    }

    /**
     * Follows the same flow as createRedoExam but uses ErrorbagStrengthenExamsRequest, whose
     * builder setters have no set prefix.
     */
    private fun createStrengthenExam() {
        showProgress("正在创建新试卷...")
        executeRequest(ErrorbagStrengthenExamsRequest().apply {
            buildMultipartBuilder().heading(heading).unitIds(unitIds).coursewareIds(coursewareIds).categoryIds(categoryIds).schoolbook(schoolbook)
        }).observeOn(AndroidSchedulers.mainThread()).subscribe({ exam ->
            val bundle = Bundle()
            arrayOf<Pair<String, Any?>>(
                    "schoolbook" to schoolbook,
                    "exam" to exam,
                    "testing" to true,
                    "previewFragmentClass" to ExamTestFragment::class.java).forEach { pair ->
                if (pair.second != null) {
                    bundle.putAll(bundleOf(pair.first to pair.second!!))
                }
            }
            bundle.putBoolean("intentInBottomOutBottom", true)
            startActivity(intentFor<ExamPageActivity>().putExtras(bundle))
            overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
            dismissDialog()
            finish()
        }, {e ->
            alertError(e)
        })
    }
}
