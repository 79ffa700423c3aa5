/*
 * Shows a schoolbook's textbooks as expandable rows with their coursewares nested beneath, and
 * marks the textbook and courseware passed in as selected. onViewReady reads the arguments that
 * newInstance stores, wires FilterAdapter to the shared items list and starts the first refresh.
 * Each refresh fetches textbooks, then coursewares for those textbooks, then rebuilds items on the
 * main thread and notifies the adapter. Errors go to the activity's alert, and the spinner stops
 * either way.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import kotterknife.bindView
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.ll100.bang_chinese.R
import com.ll100.annotation.Version
import com.ll100.leaf.client.SchoolbookCoursewaresRequest
import com.ll100.leaf.client.TextbookListRequest
import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import org.jetbrains.anko.bundleOf
import java.util.LinkedList

@Version(R.layout.fragment_teacher_filter_courseware)
class ErrorbagListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_container)
  val recyclerView: RecyclerView by bindView(R.id.recycler)
  val textbooks = LinkedList<Course2>()
  val coursewares = LinkedList<Courseware2>()
  val items = LinkedList<MultiItemEntity>()

  lateinit var adapter: FilterAdapter
  lateinit var schoolbook: Schoolbook
  var textbook: Course2? = null
  private set
  var courseware: Courseware2? = null
  private set

  override fun onViewReady() {
    super.onViewReady()

    // schoolbook is required, because this non-null cast throws without it; textbook and
    // courseware fall back to null, and then no row is preselected.
    schoolbook = arguments.getSerializable("schoolbook") as Schoolbook
    textbook = arguments.getSerializable("textbook") as? Course2
    courseware = arguments.getSerializable("courseware") as? Courseware2

    recyclerView.layoutManager = LinearLayoutManager(userBaseActivity)
    adapter = FilterAdapter(items)
    recyclerView.adapter = adapter

    swipeRefreshLayout.setOnRefreshListener(this)
    // Posted so that the spinner is switched on and the first load starts once the view is ready,
    // along the same path as a user pull.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  override fun onRefresh() {

    fetchTextbooks().flatMap { t ->
      textbooks.clear()
      textbooks.addAll(t)

      // This runs only after textbooks has been refilled, because fetchCoursewares sends that list
      // with its request.
      fetchCoursewares()
    }
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally { swipeRefreshLayout.isRefreshing = false }
        .subscribe(Consumer<List<Courseware2>> { t ->
          coursewares.clear()
          coursewares.addAll(t)

          // Group the coursewares under the textbook they belong to
          items.clear()
          for (t in textbooks) {
            // Selection matches by id: with a textbook argument of id 5, only the row with id 5 is
            // selected; with no argument, no row is.
            val textbookItem = TextbookItem(t, textbook?.id == t.id)
            for (cw in coursewares) {
              // A courseware whose textbookId matches no fetched textbook never appears, while a
              // textbook with no coursewares still gets an empty row.
              if (cw.textbookId != t.id) {
                continue
              }
              val courseswareItem = CoursewareSelectItem(cw, courseware?.id == cw.id)
              textbookItem.addSubItem(courseswareItem)
            }
            items.add(textbookItem)
          }
          adapter.notifyDataSetChanged()
        }, Consumer<Throwable> { t ->
          userBaseActivity.alertError(t)
        })
  }

  fun fetchCoursewares(): Observable<List<Courseware2>> {
    return userBaseActivity.executeRequest(SchoolbookCoursewaresRequest().apply { buildMultipartBuilder().withSchoolbook(schoolbook).withTextbooks(textbooks) })
  }

  fun fetchTextbooks(): Observable<List<Course2>> {
    return userBaseActivity.executeRequest(TextbookListRequest().apply { prepare().schoolbookId(schoolbook.id) })
  }

  companion object Factory {
    /**
     * These keys must match the ones onViewReady reads.
     */
    fun newInstance(schoolbook: Schoolbook, textbook: Course2?, courseware: Courseware2?): ErrorbagListFragment {
      val fragment = ErrorbagListFragment()

      fragment.arguments = bundleOf("schoolbook" to schoolbook, "textbook" to textbook, "courseware" to courseware)
      return fragment
    }
  }
}
