/*
 * Shows a teacher's question statistics for one class as two tabbed pages, and lets the teacher
 * switch the schoolbook those statistics are filtered by. onSessionReady reads the class
 * statistics from the launching intent. It then calls setSchoolbook, which stores the chosen book,
 * updates both toolbar titles and calls setupPager. The first setupPager call builds the adapter
 * and tabs. Each later call, made when SchoolbookActivity returns a book through onActivityResult,
 * reloads only the visible QuestionStatFragment.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.design.widget.TabLayout
import com.ll100.bang_chinese.R
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.account.AccountInvalidException
import com.ll100.leaf.model.QuestionStatByClazz
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.ui.common.courseware.SchoolbookActivity
import com.ll100.annotation.Version
import kotterknife.bindView
import org.jetbrains.anko.startActivityForResult

@Version(R.layout.activity_teacher_errorbag)
class TeacherErrorbagActivity : AccountActivity() {

    val titleTextView by bindView<TextView>(R.id.toolbar_title)
    val secondaryTitle by bindView<TextView>(R.id.secondary_title)
    val tabLayout by bindView<TabLayout>(R.id.teacher_errorbag_tab_layout)
    val viewPager by bindView<ViewPager>(R.id.teacher_errorbag_viewpager)
    lateinit var pagerAdapter: ErrorbagPagerAdapter

    lateinit var statByClazz: QuestionStatByClazz
    lateinit var filterSchoolbook: Schoolbook

    inner class ErrorbagPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val pageTitles = listOf("单元", "辅导书")
        /**
         * Both fragments are built once with the adapter and then reused. The boolean argument
         * tells the two pages apart, in the same order as pageTitles.
         */
        private var fragments = listOf(
                QuestionStatFragment.newInstance(this@TeacherErrorbagActivity, true),
                QuestionStatFragment.newInstance(this@TeacherErrorbagActivity, false)
        )

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return pageTitles[position]
        }

        /**
         * The page count comes from fragments, so pageTitles needs an entry for each fragment, or
         * getPageTitle would index past its end.
         */
        override fun getCount(): Int = fragments.size
    }

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        window.decorView.setBackgroundColor(Color.parseColor("#F8F8F8"))

        // extras!! throws if the activity is started without extras. statByClazz must be assigned
        // before setSchoolbook, because that method reads its clazz.
        statByClazz = intent.extras!!.getSerializable("stat") as QuestionStatByClazz
        setSchoolbook(statByClazz.schoolbook)
        // The button is added only after filterSchoolbook is set, since its click handler reads
        // it.
        setupSwitchButton()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the schoolbook request that comes back with a result intent changes the book. When
        // data is null, for example, the current book stays.
        if (requestCode == schoolbookRequestCode && data != null) {
            setSchoolbook(data.getSerializableExtra("schoolbook") as Schoolbook)
        }
    }

    fun setupSwitchButton() {
        setMenuButton("切换教材", View.OnClickListener {
            startActivityForResult<SchoolbookActivity>(schoolbookRequestCode, Pair("schoolbook", filterSchoolbook), Pair("subject", filterSchoolbook.subject))
        })
    }

    fun setSchoolbook(schoolbook: Schoolbook) {
        filterSchoolbook = schoolbook
        titleTextView.text = filterSchoolbook.fullname
        secondaryTitle.text = statByClazz.clazz.fullname
        setupPager()
    }

    companion object {
        // Request code used when picking another schoolbook
        var schoolbookRequestCode = 101
            private set
    }

    private fun setupPager() {
        // A null adapter marks the first call, so the adapter is created and the tabs are wired to
        // the pager only once.
        if (viewPager.adapter == null) {
            pagerAdapter = ErrorbagPagerAdapter(supportFragmentManager)
            viewPager.adapter = pagerAdapter
            tabLayout.setupWithViewPager(viewPager)
        } else {
            // Adapter already exists: refresh the currently shown page
            val pagerAdapter = viewPager.adapter
            // Asking the adapter for the current position returns the fragment it already
            // attached, so only the visible page is reloaded here; the other page reloads when it
            // is shown.
            val fragment = pagerAdapter?.instantiateItem(viewPager, viewPager.currentItem)
            (fragment as QuestionStatFragment).reloadData()
        }
    }
}
