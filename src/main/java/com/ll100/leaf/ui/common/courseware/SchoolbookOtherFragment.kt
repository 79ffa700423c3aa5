/*
 * Lets the user pick another schoolbook for a subject, then closes the hosting activity with the
 * result. When the view is set up, the fragment reads the current schoolbook and subject from its
 * arguments. It then loads the subject's editions, then the subject's schoolbooks for those
 * editions, and shows them grouped by edition through CoursewareEditionAdapter. Picking a
 * schoolbook sets the activity result and finishes, and pull-to-refresh repeats the same two-step
 * load.
 */
package com.ll100.leaf.ui.common.courseware

import android.app.Activity
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.EditionListRequest
import com.ll100.leaf.client.SubjectSchoolbooksRequest
import com.ll100.leaf.model.Edition
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.bundleOf

@Version(R.layout.fragment_schoolbook_other)
class SchoolbookOtherFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
  private var schoolbook: Textbook? = null
  private var initialSchoolbook: Textbook? = null
  private var subject: Subject2? = null

  private val swipeRefreshLayoutDelegate = bindView<SwipeRefreshLayout>(R.id.schoolbook_other_refresh)
  val swipeRefreshLayout by swipeRefreshLayoutDelegate

  private val recyclerViewDelegate = bindView<RecyclerView>(R.id.fragment_schoolbook_other_recycler)
  val recyclerView by recyclerViewDelegate

  companion object {
    /**
     * onViewReady casts both arguments without null checks, so a fragment made without this
     * factory fails there.
     */
    fun newInstance(schoolbook: Textbook, subject: Subject2): SchoolbookOtherFragment {
        return SchoolbookOtherFragment().apply {
            arguments = bundleOf("schoolbook" to schoolbook, "subject" to subject)
        }
    }
  }

  override fun onViewReady() {
        schoolbook = arguments.getSerializable("schoolbook") as Textbook
        // This value is kept for two uses: the identity check in selectSchoolbook, and the
        // selected item handed to the adapter.
        initialSchoolbook = schoolbook
        subject = arguments.getSerializable("subject") as Subject2

    recyclerView.layoutManager = LinearLayoutManager(activity)

    // The spinner and the first load start in a posted block, so they run on the UI thread after
    // onViewReady returns.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      loadSchoolbooks()
    }
    swipeRefreshLayout.setOnRefreshListener(this)
  }

  private fun selectSchoolbook(schoolbook: Textbook) {
    this.schoolbook = schoolbook
    // Only the very instance passed in counts as "unchanged"
    if (this.schoolbook === initialSchoolbook) {
      userBaseActivity.setResult(Activity.RESULT_CANCELED)
    } else {
      val intent = Intent()
      intent.putExtra("schoolbook", this.schoolbook)
      intent.putExtra("subject", this.subject)
      userBaseActivity.setResult(Activity.RESULT_OK, intent)
    }
    userBaseActivity.finish()
  }

  private val editions = ArrayList<Edition>()
  private val schoolbooks= ArrayList<Textbook>()

  private fun loadSchoolbooks() {
    loadEditions().subscribe({ schoolbookEditions ->
      setSchoolbooks(schoolbookEditions)
    }, {
          // Errors from either request end here. The spinner is still turned off by
          // doAfterTerminate in loadEditions.
          userBaseActivity.alertError(it)
    })
  }

  private fun loadEditions(): Observable<ArrayList<Textbook>> {
    return userBaseActivity.executeRequest(
        EditionListRequest().apply {
          mutate().sortByPositionAsc(false).apply {
            setSubject(subject!!)
          }
        }
    ).flatMap { editions ->
      setEditions(editions)
      // With no editions the second request is skipped and an empty list flows on, so every
      // edition row (none here) gets no schoolbooks.
      if (editions.isNotEmpty()) {
        userBaseActivity.executeRequest(
            SubjectSchoolbooksRequest().apply {
              buildMultipartBuilder().withEditions(editions).apply {
                withSubject(subject!!)
              }
            }
        )
      } else {
        Observable.just(ArrayList<Textbook>())
      }
    }.observeOn(AndroidSchedulers.mainThread())
        .doAfterTerminate {
          // This runs on the main thread after success or error, because observeOn comes before
          // it.
          swipeRefreshLayout.isRefreshing = false
        }
  }

  private fun setSchoolbooks(schoolbooks: List<Textbook>) {
    this.schoolbooks.clear()
    this.schoolbooks.addAll(schoolbooks)
    // The adapter gets this.editions, which setEditions fills in the same chain before the
    // schoolbooks request, so editions and schoolbooks come from one load.
    recyclerView.adapter = CoursewareEditionAdapter(this.editions, schoolbooks, { selectSchoolbook(it) }, initialSchoolbook!!, userBaseActivity)
  }

  private fun setEditions(editions: List<Edition>) {
    this.editions.clear()
    this.editions.addAll(editions)
  }

  override fun onRefresh() {
    loadSchoolbooks()
  }
}
