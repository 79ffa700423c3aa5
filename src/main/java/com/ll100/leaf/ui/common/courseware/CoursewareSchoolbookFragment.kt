/*
 * Lets the user choose a textbook for one subject and hands it back to the hosting activity as its
 * result. On view ready it restores the grade and semester indexes saved in userStore. It then
 * loads the class list and the textbook list for that pair together. Choosing a new pair in the
 * two-column picker reloads the textbooks and saves the indexes. Tapping a textbook, or a class
 * that has a textbook for the subject, ends the activity through finishWithResult.
 */
package com.ll100.leaf.ui.common.courseware

import android.app.Activity
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.bigkoo.pickerview.OptionsPickerView
import com.bigkoo.pickerview.listener.OnDismissListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.leaf.client.SubjectSchoolbooksRequest
import com.ll100.leaf.model.Grade
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.Semester
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.TableViewLinearLayout
import com.ll100.leaf.ui.teacher_homework.ClazzListAdapter
import android.support.v7.widget.DividerItemDecoration
import com.xw.repo.VectorCompatTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.bundleOf

@Version(R.layout.fragment_schoolbook_common)
class CoursewareSchoolbookFragment : BaseFragment() {
    private var schoolbookAdapter: SchoolbookListAdapter? = null
    private var pickerView: OptionsPickerView<String>? = null

    private var schoolbook: Textbook? = null
    /**
     * Kept as the instance passed in, so finishWithResult can tell whether the choice changed.
     */
    private var originalSchoolbook: Textbook? = null
    private var subject: Subject2? = null
    private var semester: Semester? = null
    private var grade: Grade? = null
    /**
     * Backing list handed to schoolbookAdapter; updateSchoolbooks refills this same instance so
     * the adapter sees the new rows.
     */
    private val schoolbooks = ArrayList<Textbook>()

    val currentSchoolbookTextView: TextView by bindView(R.id.fragment_schoolbook_current_schoolbook)
    val clazzListView: RecyclerView by bindView(R.id.fragment_schoolbook_clazz_listview)
    val clazzContainer: TableViewLinearLayout by bindView(R.id.fragment_schoolbook_clazz_container)
    val clazzHolder: TextView by bindView(R.id.fragment_schoolbook_clazz_holder)
    val semesterButton: VectorCompatTextView by bindView(R.id.fragment_schoolbook_semester_button)
    val gradeButton: VectorCompatTextView by bindView(R.id.fragment_schoolbook_grade_button)
    val recyclerView: RecyclerView by bindView(R.id.fragment_schoolbook_recycler)

    companion object {
        // Both values travel as Serializable arguments under the keys that onViewReady reads and
        // finishWithResult writes back.
        fun newInstance(schoolbook: Textbook, subject: Subject2): CoursewareSchoolbookFragment {
            val fragment = CoursewareSchoolbookFragment()
            fragment.arguments = bundleOf("schoolbook" to schoolbook, "subject" to subject)
            return fragment
        }
    }

    override fun onViewReady() {
        schoolbook = arguments.getSerializable("schoolbook") as Textbook
        originalSchoolbook = schoolbook
        subject = arguments.getSerializable("subject") as Subject2

        // A missing stored index falls back to 0, which preselects the first grade and semester.
        semester = Semester(userBaseActivity.userStore.selectSemesterIndex.value ?: 0)
        grade = Grade(userBaseActivity.userStore.selectGradeIndex.value ?: 0)

        gradeButton.text = grade!!.gradeName
        semesterButton.text = semester!!.semesterName

        if (schoolbook == null) currentSchoolbookTextView.text = "未选择教材"
        else currentSchoolbookTextView.text = schoolbook!!.series

        // Two-column picker: grade, then semester
        val builder = OptionsPickerView.Builder(userBaseActivity, OptionsPickerView.OnOptionsSelectListener { options1, options2, _, _ ->
            grade!!.number = options1
            semester!!.number = options2
            gradeButton.text = grade!!.gradeName
            semesterButton.text = semester!!.semesterName

            // Passing true routes the load through request instead of fetchCached for the new
            // grade and semester key.
            fetchSchoolbooks(true)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<ArrayList<Textbook>> { updateSchoolbooks(it) }, Consumer<Throwable> { userBaseActivity.alertError(it) })

            // These writes sit after subscribe returns, so the new indexes are stored whether or
            // not the reload later fails.
            userBaseActivity.userStore.selectSemesterIndex.value = options2
            userBaseActivity.userStore.selectGradeIndex.value = options1
        })
        .setCyclic(true, false, false)
                .setOutSideCancelable(true)
                .setCancelText("取消")
                .setCancelColor(ContextCompat.getColor(activity, R.color.student_theme))
                .setSubmitText("确定")
                .setSubmitColor(ContextCompat.getColor(activity, R.color.red))

        // Opens the picker on the grade and semester positions restored above.
        pickerView = OptionsPickerView<String>(builder.setSelectOptions(grade!!.number, semester!!.number))
        pickerView!!.setOnDismissListener(OnDismissListener { setArrowsDown() })
        // The third column is null, which gives a two-column picker whose positions are copied
        // into grade.number and semester.number in the listener.
        pickerView!!.setNPicker(Grade.gradeNames, Semester.semesterNames, null)

        // Both buttons open the same picker; only the tapped button gets an up arrow, and
        // dismissing the picker resets both to down.
        gradeButton.setOnClickListener {
            setArrowUp(it)
            pickerView!!.show()
        }
        semesterButton.setOnClickListener {
            setArrowUp(it)
            pickerView!!.show()
        }

        schoolbookAdapter = SchoolbookListAdapter(schoolbooks, { index ->
            schoolbook = schoolbooks[index!!]
            finishWithResult()
        })
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = schoolbookAdapter

        // zip runs the BiFunction only once both the class list and the textbook list have
        // emitted; an error from either goes to alertError, and then neither list is filled.
        Observable.zip(
                fetchClazzes(),
                fetchSchoolbooks(false),
                BiFunction<List<Grade2>, List<Textbook>, Unit> { clazzes, schoolbooks ->
                    updateClazzList(clazzes)
                    updateSchoolbooks(schoolbooks)
                }
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Any> {}, Consumer<Throwable> { userBaseActivity.alertError(it) })
    }

    private fun fetchClazzes(): Observable<ArrayList<Grade2>> {
        return userBaseActivity.userStore.clazzs.fetchDefault().observeOn(AndroidSchedulers.mainThread())
    }

    private fun fetchSchoolbooks(nocache: Boolean?): Observable<ArrayList<Textbook>> {
        // The key joins subject id, grade number and semester number, so each combination is
        // cached on its own: subject 5, grade 2, semester 1 gives "5-2-1".
        val key = "${subject!!.id}-${grade!!.number}-${semester!!.number}"
        return if (nocache!!) userBaseActivity.userStore.lastSearchSchoolbooks.request(key) { requestSchoolbooks() }
        else userBaseActivity.userStore.lastSearchSchoolbooks.fetchCached(key) { requestSchoolbooks() }
    }

    private fun requestSchoolbooks(): Observable<ArrayList<Textbook>> {
        val schoolbookRequest = SubjectSchoolbooksRequest()
        // The filter uses the current grade code and semester code, so grade and semester must be
        // set before this runs.
        schoolbookRequest.buildMultipartBuilder()
                .withSubject(subject!!)
                .withGradeCodeEq(grade!!.getGradeCode())
                .withSemesterCodeEq(semester!!.semesterCode)
                .withRefresh(true)
        return userBaseActivity.executeRequest(schoolbookRequest).observeOn(AndroidSchedulers.mainThread())
    }

    private fun updateClazzList(clazzes2: List<Grade2>) {
        // Only classes that have a textbook for this subject are listed; when none remain, the
        // list, its holder and its container are all hidden.
        val clazzes = clazzes2.filter { it.findSchoolbook(subject!!) != null }
        if (clazzes.isEmpty()) {

            clazzListView.visibility = View.GONE
            clazzHolder.visibility = View.GONE
            clazzContainer.visibility = View.GONE
        } else {
            clazzListView.visibility = View.VISIBLE
            clazzHolder.visibility = View.VISIBLE
            clazzContainer.visibility = View.VISIBLE
        }

        clazzListView.layoutManager = LinearLayoutManager(userBaseActivity)
        clazzListView.addItemDecoration(DividerItemDecoration(userBaseActivity, LinearLayoutManager.VERTICAL))
        val adapter = ClazzListAdapter(clazzes, subject!!)
        clazzListView.adapter = adapter
        // Picking a class selects that class's textbook for the subject, which the filter above
        // guarantees is non-null.
        adapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { adapter, view, position ->
            schoolbook = clazzes[position].findSchoolbook(subject!!)

            finishWithResult()
        })
    }

    private fun finishWithResult() {
        // An unchanged selection is reported as cancelled
        if (schoolbook === originalSchoolbook) {
            userBaseActivity.setResult(Activity.RESULT_CANCELED)
        } else {
            val intent = Intent()
            intent.putExtra("schoolbook", schoolbook)
            intent.putExtra("subject", subject)
            userBaseActivity.setResult(Activity.RESULT_OK, intent)
        }
        // The activity finishes in both branches, so every selection ends this screen.
        userBaseActivity.finish()
    }

    private fun updateSchoolbooks(schoolbooks2: List<Textbook>) {
        // Cleared and refilled in place because the adapter keeps a reference to this list.
        schoolbooks.clear()
        schoolbooks.addAll(schoolbooks2)
        schoolbookAdapter!!.notifyDataSetChanged()
    }

    private fun setArrowsDown() {
        gradeButton.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(userBaseActivity, R.drawable.arrow_down), null)
        semesterButton.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(userBaseActivity, R.drawable.arrow_down), null)
    }

    /**
     * The cast assumes the clicked view is one of the two picker buttons.
     */
    private fun setArrowUp(view: View) {
        (view as VectorCompatTextView).setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(userBaseActivity, R.drawable.arrow_up), null)
    }
}
