/*
 * Loads the coursewares and existing homeworks for one class, schoolbook and textbook, then lists
 * them so a teacher can tick coursewares for publishing. onViewReady unpacks the arguments set by
 * newInstance and starts the first load, and pull-to-refresh repeats it. Both requests run
 * together, and the stored lists are replaced only once both succeed. setupCoursewareList then
 * prunes stale selections and builds a fresh adapter. A tap updates the fragment's
 * selectedCoursewares and the parent activity's choseCoursewares together.
 */
package com.ll100.leaf.ui.teacher_homework

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.CoursewareListRequest
import com.ll100.leaf.client.HomeworkListRequest
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Textbook2
import com.ll100.leaf.model.TextbookCourseware
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import java.io.Serializable

@Version(R.layout.fragment_teacher_workathon_courseware_list)
class PublishCoursewareFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    val recyclerView: RecyclerView by bindView(R.id.swipe_recycler)

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_container)

    private lateinit var clazz: Grade2
    lateinit var schoolbook: Textbook
    lateinit var parentActivity: PublishCoursewareContainerActivity
    private var textbook: Course2? = null

    var choseCoursewares = arrayListOf<MaterialSelection>()
    /**
     * Drives the checked icons in the adapter; it is seeded from the arguments and pruned after
     * each load.
     */
    val selectedCoursewares: MutableList<Courseware2> = arrayListOf()
    private val coursewares = arrayListOf<Courseware2>()
    private val homeworks = arrayListOf<TextbookCourseware>()

    override fun onViewReady() {
        clazz = arguments.getSerializable("clazz") as Grade2
        schoolbook = arguments.getSerializable("schoolbook") as Textbook
        // textbook is the only argument read with a safe cast; when it is missing,
        // setupCoursewareList builds no adapter.
        textbook = arguments.getSerializable("textbook") as? Course2
        choseCoursewares = arguments.getSerializable("choseCoursewares") as ArrayList<MaterialSelection>
        selectedCoursewares.addAll(arguments.getSerializable("selectedCoursewares") as List<Courseware2>)

        parentActivity = activity as PublishCoursewareContainerActivity
        recyclerView.layoutManager = LinearLayoutManager(activity)
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the spinner and the first load until the layout is attached, so the
        // refresh indicator actually shows.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            fetchCoursewaresAndHomeworks()
        }
    }

    override fun onRefresh() {
        fetchCoursewaresAndHomeworks()
    }

    private fun fetchCoursewaresAndHomeworks() {
        // zip emits only after both requests have emitted, and an error from either goes to the
        // error handler, leaving the previous lists untouched. The string the combiner returns is
        // never read; the subscriber only reacts to the emission.
        Observable.zip(requestCoursewares().observeOn(AndroidSchedulers.mainThread()), requestHomeworks().observeOn(AndroidSchedulers.mainThread()), BiFunction<List<Courseware2>, List<TextbookCourseware>, String> { coursewares, homeworks ->
            this.coursewares.clear()
            this.homeworks.clear()

            this.coursewares.addAll(coursewares)
            this.homeworks.addAll(homeworks)
            ""
        }).observeOn(AndroidSchedulers.mainThread()).subscribe({
            setupCoursewareList()
        }, {
            // The spinner is stopped here on failure because setupCoursewareList, which normally
            // stops it, is not reached.
            swipeRefreshLayout.isRefreshing = false
            userBaseActivity.alertError(it)
        })
    }

    private fun requestCoursewares(): Observable<ArrayList<Courseware2>> {
        val request = CoursewareListRequest()
        request.prepare()
                .setClazz(clazz)
                .setSchoolbook(schoolbook)
                .setTextbook(textbook)

        return userBaseActivity.executeRequest(request)
    }

    private fun requestHomeworks(): Observable<ArrayList<TextbookCourseware>> {
        val request = HomeworkListRequest()

        // Both requests are filtered by the same class, schoolbook and textbook.
        request.buildMultipartBuilder()
                .setClazz(clazz)
                .setSchoolbook(schoolbook)
                .setTextbook(textbook)

        return userBaseActivity.executeRequest(request)
    }

    private fun setupCoursewareList() {
        swipeRefreshLayout.isRefreshing = false

        // drop selections that are no longer among the loaded coursewares
        selectedCoursewares.removeAll { selectedCourseware -> coursewares.none { it.id == selectedCourseware.id } }

        // No adapter is created while textbook is null, so the list keeps whatever adapter it had
        // before.
        textbook?.let {
            // The child callback replaces this fragment's choseCoursewares with the list that
            // PartitionAdapter reports.
            val adapter = CoursewareSelectAdapter(coursewares, selectedCoursewares, homeworks, userBaseActivity, schoolbook, it, choseCoursewares) { choseCoursewares = it }
            recyclerView.adapter = adapter
            recyclerView.addItemDecoration(DividerItemDecoration(userBaseActivity, DividerItemDecoration.VERTICAL))

            adapter.setOnItemClickListener { adapter, _, position ->
                val courseware = adapter.getItem(position) as Courseware2
                // Tapping a ticked row removes it from both lists, matching the parent's entries
                // by id. Otherwise the row is added to both, and the parent entry wraps it with
                // schoolbook, textbook and a null second field. Example: tapping an unticked row
                // adds one Courseware2 and one MaterialSelection, and tapping it again removes
                // both.
                if (selectedCoursewares.contains(courseware)) {
                    selectedCoursewares.remove(courseware)

                    parentActivity.choseCoursewares.removeAll { it.courseware.id == courseware.id }
                } else {
                    selectedCoursewares.add(courseware)

                    parentActivity.choseCoursewares.add(MaterialSelection(courseware, null, schoolbook, textbook!!))
                }

                // Every row reads the selection state only in convert, so a full refresh is needed
                // to redraw the icons.
                adapter.notifyDataSetChanged()
            }
        }
    }

    companion object {
        /**
         * schoolbook must not be null, because onViewReady casts it to Textbook without a null
         * check.
         */
        fun newInstance(clazz: Grade2, schoolbook: Textbook?, unitModule: Textbook2?, textbook: Course2?, selectedCoursewares: List<Courseware2>, choseCoursewares: ArrayList<MaterialSelection>): PublishCoursewareFragment {
            val fragment = PublishCoursewareFragment()
            val bundle = bundleOf(
                    "clazz" to clazz,
                    "selectedCoursewares" to selectedCoursewares as Serializable
            )
            bundle.putSerializable("schoolbook", schoolbook)
            bundle.putSerializable("unitModule", unitModule)
            bundle.putSerializable("textbook", textbook)
            bundle.putSerializable("choseCoursewares", choseCoursewares)
            fragment.arguments = bundle

            return fragment
        }
    }
}
