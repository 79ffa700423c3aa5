/*
 * Lets the user pick coursewares for homework by first settling on a schoolbook and then browsing
 * it either as a unit-module list or as tabs of textbooks. Startup reads the prior selection,
 * class and subject from the intent, then resolves a schoolbook from the cached selection, the
 * class itself or the server, in that order. showSchoolbook restores the cached unit position, and
 * updateContent follows the switch to show one of the two browsing modes. Both modes dereference
 * schoolbook with !!, so they must only run after showSchoolbook has set it. confirmSelection
 * caches the unit position and returns choseCoursewares to the caller.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.Activity
import android.app.Fragment
import android.app.FragmentManager
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v13.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotterknife.bindView
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.client.CoursewareListRequest2
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.client.SchoolbookRequest
import com.ll100.leaf.client.SubjectSchoolbooksRequest
import com.ll100.leaf.common.ValueCache
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Entity
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.ui.common.AccountActivity
import com.ll100.leaf.ui.common.courseware.SchoolbookActivity
import com.ll100.leaf.ui.common.widget.CustomSwitch
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import org.jetbrains.anko.intentFor
import java.io.Serializable

@Version(value = R.layout.activity_teacher_workathon_selection_container)
class PublishCoursewareContainerActivity : AccountActivity() {

    /**
     * Remembered unit position, stored in homeworkUnitSelection under both a subject key and a
     * schoolbook key.
     */
    class SchoolbookSelection(
        val schoolbookId: Long,
        val unitModuleId: Long,
        val unitId: Long
    ) : Entity()

    val viewPager: ViewPager by bindView(R.id.teacher_workathon_viewpager)
    val tabLayout: TabLayout by bindView(R.id.teacher_workathon_tab_layout)
    val schoolbookTextView: TextView by bindView(R.id.teacher_workathon_selection_schoolbook)
    val schoolbookItem: LinearLayout by bindView(R.id.teacher_workathon_selection_schoolbook_item)
    val unitModuleTextbookSwitch: CustomSwitch  by bindView(R.id.teacher_workathon_selection_switch)
    val textbookContainer: LinearLayout by bindView(R.id.textbook_container)
    val moduleContainer: LinearLayout by bindView(R.id.module_container)

    lateinit var clazz: Grade2
    lateinit var subject: Subject2

    /**
     * Replaced rather than mutated in onActivityResult, so fragments created earlier keep
     * whichever list they were given.
     */
    var choseCoursewares = arrayListOf<MaterialSelection>()
    /**
     * Filled once at startup from the incoming selection and handed to every textbook page.
     */
    var coursewares = arrayListOf<Courseware2>()
    var schoolbook: Textbook? = null
    /**
     * Restored from the cache in showSchoolbook and overwritten from the list fragment in
     * confirmSelection; null lets the fragment keep its own choice.
     */
    private var unitModuleId: Long? = null
    private var unitId: Long? = null

    override fun onSessionReady(savedInstanceState: Bundle?) {
        setToolbarTitle("")
        setMenuButton("") {
            confirmSelection()
        }

        // Checked shows textbook tabs, unchecked shows the module list.
        unitModuleTextbookSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            updateContent(isChecked)
        }

        // These extras must be read before the lookups below, since they use the lateinit clazz
        // and subject.
        intent.extras.run {
            // A missing or mistyped extra yields an empty list instead of failing.
            choseCoursewares = getSerializable("choseCoursewares") as? ArrayList<MaterialSelection> ?: arrayListOf()
            coursewares.addAll(choseCoursewares.map { it.courseware })
            clazz = getSerializable("clazz") as Grade2
            subject = getSerializable("subject") as Subject2
        }

        // The first schoolbook found wins: cached selection, then the class's own, then the first from the server
        // With none at all, showSchoolbook gets null and says so
        Observable.concat(cachedSchoolbook(), localSchoolbook(), remoteSchoolbook())
            .take(1L)
            .toList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showSchoolbook(it.firstOrNull()) }, { alertErrorThenFinish(it) })
    }

    /**
     * Looks up the selection stored under the subject key and fetches that schoolbook again from
     * the server. A fetched book whose subject differs is turned into an empty stream, so concat
     * falls through to the next source.
     */
    fun cachedSchoolbook(): Observable<Textbook> {
        val cache: ValueCache<SchoolbookSelection> = userStore.homeworkUnitSelection
        val selection = cache.getValue(subject.toCacheKey())
        if (selection != null) {
            val req = com.ll100.leaf.client.SchoolbookRequest()
            req.buildMultipartBuilder()
                .withSchoolbookId(selection.schoolbookId)

            return executeRequest(req).flatMap {
                if (it.subject == subject) {
                    return@flatMap Observable.just(it)
                } else {
                    return@flatMap Observable.empty()
                }
            }
        }

        return Observable.empty()
    }

    /**
     * Uses the schoolbook the class already holds for this subject, or nothing.
     */
    fun localSchoolbook(): Observable<Textbook> {
        val item = clazz.findSchoolbook(subject)
        if (item == null) {
            return Observable.empty()
        }
        return Observable.just(item)
    }

    /**
     * Asks the server for the schoolbooks of the class's grade code and subject, keeping only the
     * first.
     */
    fun remoteSchoolbook(): Observable<Textbook> {
        val req = com.ll100.leaf.client.SubjectSchoolbooksRequest()
        req.buildMultipartBuilder()
            .withGradeCodeEq(clazz.gradeCode)
            .withSubject(subject)

        return executeRequest(req).flatMap(FirstSchoolbookMapper)
    }



    /**
     * A null schoolbook ends the screen with an error. Otherwise the unit position is restored
     * from the schoolbook key, not the subject key, so a book picked later gets its own remembered
     * unit. A book with no entry resets both ids to null.
     */
    private fun showSchoolbook(schoolbook: Textbook?) {
        if (schoolbook == null) {
            alertErrorThenFinish(LeafException("暂无可用教材"))
            return
        }

        this.schoolbook = schoolbook
        schoolbookTextView.text = "${schoolbook.volumeName} ${schoolbook.series}"
        schoolbookItem.setOnClickListener {
            // Request code 0; onActivityResult picks the result up only when it is RESULT_OK.
            startActivityForResult(intentFor<SchoolbookActivity>(), 0)
        }

        val cache: ValueCache<SchoolbookSelection> = userStore.homeworkUnitSelection
        val selection = cache.getValue(schoolbook.toCacheKey())
        if (selection != null) {
            unitModuleId = selection.unitModuleId
            unitId = selection.unitId
        } else {
            unitModuleId = null
            unitId = null
        }
        // Re-renders whichever mode is active so it reflects the new schoolbook.
        updateContent(unitModuleTextbookSwitch.isChecked)
    }

    private fun updateContent(isChecked: Boolean) {
        if (isChecked) {
            loadTextbooks()
        } else {
            showModuleList()
        }
    }

    private fun showModuleList() {
        moduleContainer.visibility = View.VISIBLE
        textbookContainer.visibility = View.GONE

        // The same tag is looked up in confirmSelection and onActivityResult. The fragment is
        // added only once, and later calls just update its filter.
        val fragment = fragmentManager.findFragmentByTag("PublishTextbookListContainerFragment") as? TextbookListFragment
        if (fragment == null) {
            val newFragment = TextbookListFragment.newInstance(clazz, schoolbook!!, unitModuleId, unitId, choseCoursewares)
            fragmentManager.beginTransaction()
                .add(R.id.module_container, newFragment, "PublishTextbookListContainerFragment")
                .commitAllowingStateLoss()
        } else {
            // A null id falls back to the fragment's current selection, so switching to a book
            // with no cached unit keeps the fragment where it was.
            fragment.updateFilter(schoolbook!!, unitModuleId ?: fragment.selectedUnitModuleId, unitId ?: fragment.selectedUnitId)
        }
    }

    /**
     * Fetches the course list for the class and schoolbook. Each call builds a fresh pager adapter
     * in setTextbooks.
     */
    private fun loadTextbooks() {
        moduleContainer.visibility = View.GONE
        textbookContainer.visibility = View.VISIBLE

        val req = com.ll100.leaf.client.CoursewareListRequest2()
        req.buildMultipartBuilder()
            .withClazz(clazz)
            .withSchoolbook(schoolbook!!)

        executeRequest(req)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { setTextbooks(it) }, Consumer { alertError(it) })
    }

    fun setTextbooks(textbooks: List<Course2>) {
        // An empty list hides the container, but an adapter with zero pages is still attached.
        if (textbooks.isEmpty()) {
            textbookContainer.visibility = View.GONE
        }
        viewPager.adapter = TextbookPagerAdapter(fragmentManager, textbooks)
        tabLayout.setupWithViewPager(viewPager)
    }

    /**
     * With nothing chosen, an alert is shown and the screen stays open. If only textbook mode was
     * used, no list fragment exists, both ids become null and nothing is cached.
     */
    fun confirmSelection() {
        if (choseCoursewares.isEmpty()) {
            showAlert("")
        } else {
            val fragment = fragmentManager.findFragmentByTag("PublishTextbookListContainerFragment") as? TextbookListFragment
            unitModuleId = fragment?.selectedUnitModuleId
            unitId = fragment?.selectedUnitId

            if (schoolbook != null && unitModuleId != null && unitId != null) {
                val selection = SchoolbookSelection(schoolbook!!.id, unitModuleId!!, unitId!!)
                val cache: ValueCache<SchoolbookSelection> = userStore.homeworkUnitSelection
                // Saved twice: the subject key feeds cachedSchoolbook on the next visit, and the
                // schoolbook key feeds showSchoolbook when that book is picked again.
                cache.put(schoolbook!!.toCacheKey(), selection)
                cache.put(subject.toCacheKey(), selection)
            }

            finishWithResult()
        }
    }

    fun finishWithResult() {
        val intent = Intent()
        intent.putExtra("choseCoursewares", choseCoursewares as Serializable)
        // The result code is PublishMainActivity.coursewareRequestCode rather than RESULT_OK, so
        // the caller must match on that value.
        setResult(PublishMainActivity.coursewareRequestCode, intent)

        finish()
    }

    /**
     * Two independent paths are keyed on resultCode. RESULT_OK carries a new schoolbook, while
     * selectionRequestCode (101) carries an updated selection that is pushed into the list
     * fragment only if it exists.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            val schoolbook = data!!.getSerializableExtra("schoolbook") as Textbook
            showSchoolbook(schoolbook)
        }

        if (resultCode == selectionRequestCode) {
            val fragment = fragmentManager.findFragmentByTag("PublishTextbookListContainerFragment") as? TextbookListFragment
            if (fragment != null) {
                choseCoursewares = data!!.getSerializableExtra("choseCoursewares") as ArrayList<MaterialSelection>
                fragment.setChoseCoursewares(choseCoursewares)
            }
        }
    }

    /**
     * One page per Course2, titled by its name. Each page receives the current schoolbook and the
     * shared courseware lists.
     */
    inner class TextbookPagerAdapter(fm: FragmentManager, private val textbooks: List<Course2>) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return PublishCoursewareFragment.newInstance(clazz, schoolbook, null, textbooks[position], coursewares, choseCoursewares)
        }

        override fun getCount(): Int {
            return textbooks.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return textbooks[position].name
        }
    }

    companion object {

        /**
         * Compared against resultCode in onActivityResult and exposed read-only through
         * requestCode.
         */
        private var selectionRequestCode = 101

        val requestCode: Int
            get() = selectionRequestCode
    }

    /**
     * Reduces a list to its first schoolbook. An empty list gives an empty stream, so the startup
     * chain passes null to showSchoolbook.
     */
    private object FirstSchoolbookMapper : io.reactivex.functions.Function<java.util.ArrayList<Textbook>, Observable<Textbook>> {
        override fun apply(schoolbooks: java.util.ArrayList<Textbook>): Observable<Textbook> {
            val schoolbook = schoolbooks.firstOrNull()
            if (schoolbook == null) {
                return Observable.empty()
            }
            return Observable.just(schoolbook)
        }
    }
}
