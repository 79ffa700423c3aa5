/*
 * Runs the error-book screen. It holds a three-page ViewPager, a toolbar for changing schoolbook
 * and subject, a membership warning, and two floating buttons that open question selection in
 * "redo" or "strengthen" mode. onViewReady disables the toolbar, creates the page fragments,
 * pushes the account to them, then calls loadSchoolbook to fetch the subjects and a schoolbook.
 * Each schoolbook change goes through applySchoolbook, whether it comes from the first load, the
 * subject spinner or the picker activity's result. applySchoolbook records the choice in the user
 * store, rebuilds the toolbar and passes the book to all three pages. Account events re-run the
 * account update, and RefreshEvent re-runs the full load.
 */
package com.ll100.leaf.ui.student_errorbag

import android.app.Activity
import android.app.Fragment
import android.app.FragmentManager
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.v13.app.FragmentPagerAdapter
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import com.github.clans.fab.FloatingActionButton
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.common.ActivityInjector
import com.ll100.leaf.repository.LearningRepository
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.account.StudentMemberExpiredActivity
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.courseware.SchoolbookActivity
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionMenu
import com.ll100.leaf.ui.common.widget.RepeatSelectedSpinner
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivityForResult

@Version(R.layout.fragment_errorbag_container)
class ErrorbagContainerFragment : BaseFragment() {
    val toolbarGrade: TextView by bindView(R.id.toolbar_errorbag_grade)
    val toolBarSchoolbook: Spinner by bindView(R.id.toolbar_errorbag_schoolbook)
    val toolBarSubject: RepeatSelectedSpinner by bindView(R.id.toolbar_errorbag_subject)
    val toolBarSubjectText: TextView by bindView(R.id.toolbar_errorbag_subject_tv)
    val vipWarningView: VipWarningView by bindView(R.id.errorbag_vip_warning)
    val viewPager: ViewPager by bindView(R.id.errorbag_viewpager)
    val tabLayout: TabLayout by bindView(R.id.errorbag_tab_layout)
    val floatingDraggableActionMenu: FloatingDraggableActionMenu by bindView(R.id.floating_action_button_menu)
    val redoFloatingActionButton: FloatingActionButton by bindView(R.id.error_redo)
    val strengthenFloatingActionButton: FloatingActionButton by bindView(R.id.error_strength)
    /**
     * The page fragments are created in onViewReady before anything else uses them, because
     * updateAccount and applySchoolbook dereference them with !!.
     */
    private var listPageFragment: ErrorbagTextbookFragment? = null
    private var statPageFragment: ErrorbagCoursewareFragment? = null
    var tipPageFragment: ErrorbagCategoryFragment? = null
        private set
    /**
     * Null until the first successful load; the floating-button handlers check for null, while
     * bindToolbar assumes it is set.
     */
    private var schoolbook: Textbook? = null
    private var subject: Subject2? = null
    /**
     * Filled inside loadSchoolbook's flatMap, before applySchoolbook runs, so bindToolbar can use
     * it with !!.
     */
    private var subjects: List<Subject2>? = null

    /**
     * Ensures the never-subscribed redirect in onUserVisible happens at most once per fragment
     * instance.
     */
    private var memberExpiredPending = true
    lateinit var account: Account

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)


        super.onDestroy()
    }

    override fun onViewReady() {
        // The toolbar stays disabled until loadSchoolbook succeeds, so the picker cannot be opened
        // while schoolbook and subjects are still null.
        toolbarGrade.isEnabled = false
        toolBarSchoolbook.isEnabled = false
        toolBarSubject.isEnabled = false

        account = user
        ActivityInjector.inject(this)

        listPageFragment = ErrorbagTextbookFragment()
        statPageFragment = ErrorbagCoursewareFragment()
        tipPageFragment = ErrorbagCategoryFragment()

        // The adapter is attached only once and is built on the activity's fragment manager.
        if (viewPager.adapter == null) {
            viewPager.adapter = ErrorbagPagerAdapter(userBaseActivity.fragmentManager)
            tabLayout.setupWithViewPager(viewPager)
        }

        updateAccount(account)

        vipWarningView.setOnClickListener {
            val baseActivity = userBaseActivity
            val intent = baseActivity.intentFor<StudentMemberExpiredActivity>()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            baseActivity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            baseActivity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
        }

        floatingDraggableActionMenu.setClosedOnTouchOutside(true)
        redoFloatingActionButton.setImageResource(R.drawable.menu_icon_repeat)
        strengthenFloatingActionButton.setImageResource(R.drawable.menu_icon_strengthen)

        // For an expired member this only shows an alert, and the two buttons get no click
        // listeners.
        bindFabListeners()

        loadSchoolbook()
    }

    fun loadSchoolbook() {
        userBaseActivity.showProgress("正在加载数据...")
        userBaseActivity.userStore.subjects
            .fetchDefault()
            .flatMap { subjects ->
                this.subjects = subjects
                // An empty subject list makes first() throw inside flatMap, and the error reaches
                // the alertError handler instead of loading anything.
                val defaultSubject = subjects.first()
                // The first load always uses the "DEFAULT" key with the first subject, while a
                // later subject change uses that subject's cache key.
                LearningRepository(account, userBaseActivity.userStore, userBaseActivity.apiComponent).loadClazzForSubject("DEFAULT", defaultSubject)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ schoolbook ->
                applySchoolbook(schoolbook)
                // The controls are re-enabled only after applySchoolbook has set schoolbook and
                // subject.
                toolbarGrade.isEnabled = true
                toolBarSchoolbook.isEnabled = true
                toolBarSubject.isEnabled = true
                userBaseActivity.dismissDialog()
            }, { throwable ->
                userBaseActivity.alertError(throwable)
            })
    }

    private fun bindToolbar() {
        // The touch listener consumes the spinner's touch events, so its own dropdown does not
        // open; on finger lift the schoolbook picker activity opens instead.
        RxView.touches(toolBarSchoolbook).subscribe { event ->
            if (event.action == MotionEvent.ACTION_UP) {
                openSchoolbookPicker()
            }
        }

        RxView.clicks(toolbarGrade)
            .subscribe {
                openSchoolbookPicker()
            }

        toolbarGrade.text = schoolbook!!.volumeName
        // The adapter holds a single entry, the series, so this spinner works as a label for the
        // current book.
        toolBarSchoolbook.adapter = ArrayAdapter(activity, R.layout.spinner_small_item, arrayOf(schoolbook!!.series))

        // A spinner is shown only when there are two or more subjects; with one subject a plain
        // text view shows its name.
        if (subjects!!.size > 1) {
            toolBarSubjectText.visibility = View.GONE
            toolBarSubject.visibility = View.VISIBLE
            val adapter = ArrayAdapter(activity, R.layout.spinner_common_item, subjects!!.map { it.name })
            toolBarSubject.adapter = adapter
            adapter.setDropDownViewResource(R.layout.spinner_checked_list_item)
            // The listener is removed before the programmatic setSelection so that restoring the
            // current subject does not trigger a reload. For example, with subjects [A, B] and
            // subject B, the selection becomes 1 silently; a later pick of A calls
            // loadSchoolbookForSubject(A).
            toolBarSubject.onItemSelectedListener = null
            toolBarSubject.setSelection(subjects!!.indexOf(subject))
            toolBarSubject.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                // The spinner fires once for the initial selection; that call is skipped
                private var ignoreInitialSelection = true

                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    if (ignoreInitialSelection) {
                        ignoreInitialSelection = false
                        return
                    }
                    // The position maps straight into subjects because the adapter was built from
                    // subjects.map in the same order.
                    loadSchoolbookForSubject(subjects!![position])
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        } else {
            toolBarSubjectText.visibility = View.VISIBLE
            toolBarSubject.visibility = View.GONE
            toolBarSubjectText.text = subjects!!.first().name
        }
    }

    override fun onUserVisible() {
        super.onUserVisible()

        // Accounts that have never subscribed are sent to the expired-member screen the first time
        // the fragment becomes visible.
        if (account.studentExtra!!.isNeverMemberSubscribed() && memberExpiredPending) {
            memberExpiredPending = false
            val baseActivity = userBaseActivity
            val intent = baseActivity.intentFor<StudentMemberExpiredActivity>()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            baseActivity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            baseActivity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
        }
    }

    fun bindFabListeners() {
        if (account.studentExtra!!.isMemberExpired()) {
            userBaseActivity.showAlert("会员已过期,请续费会员")
            return
        }
        redoFloatingActionButton.setOnClickListener { openRedoQuestions() }
        strengthenFloatingActionButton.setOnClickListener { openStrengthenQuestions() }
    }

    private fun openRedoQuestions() {
        // With no schoolbook, an alert is shown; when its observable emits, the full load is
        // retried, and any error from the alert is ignored.
        if (schoolbook == null) {
            userBaseActivity.showAlertObservable("教科书数据为空，请检查您的网络!")
                    .subscribe({
                        loadSchoolbook()
                    }, { _ -> })
            return
        }
        floatingDraggableActionMenu.close(true)
        val baseActivity = userBaseActivity
        // Pairs with a null value are skipped while the bundle is built; schoolbook has already
        // been checked here, so all three entries are added.
        val params = arrayOf<Pair<String, Any?>>("schoolbook" to schoolbook, "type" to "redo", "menuString" to "")
        val bundle = Bundle()
        for (param in params) {
            if (param.second != null) {
                bundle.putAll(bundleOf(param.first to param.second!!))
            }
        }
        bundle.putBoolean("intentInBottomOutBottom", true)
        baseActivity.startActivity(baseActivity.intentFor<SelectQuestionContainerActivity>().putExtras(bundle))
        baseActivity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
    }

    /**
     * Same flow as openRedoQuestions, except the type passed is "strengthen".
     */
    private fun openStrengthenQuestions() {
        if (schoolbook == null) {
            userBaseActivity.showAlertObservable("教科书数据为空，请检查您的网络!")
                    .subscribe({
                        loadSchoolbook()
                    }, { _ -> })
            return
        }
        floatingDraggableActionMenu.close(true)
        val baseActivity = userBaseActivity
        val params = arrayOf<Pair<String, Any?>>("schoolbook" to schoolbook, "type" to "strengthen", "menuString" to "")
        val bundle = Bundle()
        for (param in params) {
            if (param.second != null) {
                bundle.putAll(bundleOf(param.first to param.second!!))
            }
        }
        bundle.putBoolean("intentInBottomOutBottom", true)
        baseActivity.startActivity(baseActivity.intentFor<SelectQuestionContainerActivity>().putExtras(bundle))
        baseActivity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
    }

    /**
     * Stores the account, refreshes the warning view and forwards the account to each page; the
     * page fragments must already exist.
     */
    private fun updateAccount(account: Account) {
        this.account = account
        updateMemberButton(account)

        listPageFragment!!.setAccount(account)
        statPageFragment!!.setAccount(account)
        tipPageFragment!!.setAccount(account)
    }

    private fun updateMemberButton(account: Account) {
        // A never-subscribed account takes precedence over an expired one; only an account that is
        // neither has the warning hidden.
        if ((account.studentExtra!!.isNeverMemberSubscribed())) {
            vipWarningView.showNotPurchasedWarning()
        } else if (account.studentExtra!!.isMemberExpired()) {
            vipWarningView.showExpiredWarning()
        } else {
            vipWarningView.visibility = View.GONE
        }
    }

    /**
     * An inner class, so it can return the fragment's page instances. The three titles fix the
     * page count at three, and any other position gets null.
     */
    inner class ErrorbagPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        private val titles = arrayOf("", "", "")
        override fun getItem(pos: Int): Fragment? {
            if (pos == 0) {
                return listPageFragment
            } else if (pos == 1) {
                return statPageFragment
            } else if (pos == 2) {
                return tipPageFragment
            }
            return null
        }

        override fun getCount(): Int {
            return titles.size
        }

        override fun getPageTitle(pos: Int): CharSequence? {
            return titles[pos]
        }

        override fun saveState(): Parcelable? {
            return null
        }
    }

    fun openSchoolbookPicker() {
        // Uses request code 0. onActivityResult does not check the request code, so any RESULT_OK
        // result is treated as a schoolbook choice.
        startActivityForResult<SchoolbookActivity>(0, "schoolbook" to schoolbook, "subject" to subject)
    }

    fun loadSchoolbookForSubject(subject: Subject2) {
        userBaseActivity.showProgress("正在获取数据, 请稍后...")
        LearningRepository(account, userBaseActivity.userStore, userBaseActivity.apiComponent)
            .loadClazzForSubject(subject.toCacheKey(), subject)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ schoolbook ->
                applySchoolbook(schoolbook)
                userBaseActivity.dismissDialog()
            }, { throwable ->
                userBaseActivity.alertError(throwable)
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // An OK result must carry a Textbook under "schoolbook"; missing data or a different
            // type throws here.
            val selectedSchoolbook = data!!.getSerializableExtra("schoolbook") as Textbook
            applySchoolbook(selectedSchoolbook)
            userBaseActivity.dismissDialog()
        }
    }

    private fun applySchoolbook(schoolbook: Textbook) {
        val subject = schoolbook.subject
        // The id is saved under both "DEFAULT" and the subject's cache key, which are the two keys
        // the loaders pass to loadClazzForSubject.
        userBaseActivity.userStore.selectedSchoolbookIds.put("DEFAULT", schoolbook.id)
        userBaseActivity.userStore.selectedSchoolbookIds.put(subject.toCacheKey(), schoolbook.id)

        this.schoolbook = schoolbook
        this.subject = subject
        // The toolbar is rebuilt with the new book and subject before the pages receive the
        // schoolbook.
        bindToolbar()

        listPageFragment!!.setSchoolbook(schoolbook)
        statPageFragment!!.setSchoolbook(schoolbook)
        tipPageFragment!!.setSchoolbook(schoolbook)
    }

    /**
     * An Account posted on the EventBus refreshes the warning view and all three pages.
     */
    @Subscribe
    fun onEventMainThread(account: Account) {
        updateAccount(account)
    }

    /**
     * A RefreshEvent reloads the subjects and the default schoolbook from the start.
     */
    @Subscribe
    fun onEventMainThread(refreshEvent: RefreshEvent) {
        loadSchoolbook()
    }
}
