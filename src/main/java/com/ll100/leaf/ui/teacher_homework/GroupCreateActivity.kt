/*
 * Loads the class's studentships, then builds the selection adapter seeded by initialSelection.
 * Only after that does it install the save button and the click handlers, so save cannot run
 * before the adapter exists. Subclasses change the starting selection and the request sent on
 * save. Both creating and editing go through sendGroupRequest. It shows progress, sends the
 * request, and on success returns groupRequestCode and finishes.
 */
package com.ll100.leaf.ui.teacher_homework

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RelativeLayout
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ApiRequest
import com.ll100.leaf.client.ClazzStudentshipsRequest
import com.ll100.leaf.client.GroupCreateRequest
import com.ll100.leaf.model.ClassEnrollment
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

/**
 * Names a new group of the class and picks its students; a saved group returns
 * GroupMainActivity.groupRequestCode().
 */
@Version(R.layout.activity_teacher_group_edit)
open class GroupCreateActivity : AccountActivity() {

    val nameEditText: EditText by bindView(R.id.group_edit_name)
    val selectAllLayout: RelativeLayout by bindView(R.id.group_edit_select_all)
    val studentsListView: ListView by bindView(R.id.group_edit_student_list)
    val deleteButton: Button by bindView(R.id.group_edit_delete)

    lateinit var clazz: Grade2
    /**
     * Assigned only in the load's success callback. Until then any access, such as
     * selectedStudentshipIds, throws for an uninitialized lateinit.
     */
    lateinit var studentshipAdapter: StudentshipSelectAdapter

    override fun onSessionReady(savedInstanceState: Bundle?) {
        setToolbarTitle("新建分组")
        clazz = intent.getSerializableExtra("clazz") as Grade2

        val request = ClazzStudentshipsRequest()
        request.buildMultipartBuilder().withClazz(clazz)
        executeRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe({ studentships ->
            studentshipAdapter = StudentshipSelectAdapter(studentships, initialSelection(studentships))
            studentsListView.adapter = studentshipAdapter
            setMenuButton("保存", View.OnClickListener { save() })
            // The clicked position indexes the same studentships list the adapter was built from,
            // so the row and the toggled studentship agree.
            studentsListView.setOnItemClickListener { _, _, i, _ -> studentshipAdapter.toggleStudentship(studentships[i]) }
            selectAllLayout.setOnClickListener { studentshipAdapter.toggleStudentships(studentships) }
        }, {
            alertError(it)
        })
    }

    /**
     * A new group starts with no student selected.
     */
    protected open fun initialSelection(studentships: List<ClassEnrollment>): MutableList<ClassEnrollment> {
        return mutableListOf()
    }

    protected open fun save() {
        val request = GroupCreateRequest()
        request.prepare().withClazz(clazz).setName(nameEditText.text.toString()).setStudentshipIds(selectedStudentshipIds())
        sendGroupRequest(request)
    }

    protected fun selectedStudentshipIds(): MutableList<Long> {
        // Ids come from the adapter's current selection, in the order it holds them.
        return studentshipAdapter.selectedStudents.map { it.id }.toMutableList()
    }

    protected fun <T> sendGroupRequest(request: ApiRequest<T>) {
        showProgress("正在保存")
        executeRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe({
            dismissDialog()
            // The result carries only the code groupRequestCode (2) and no data intent.
            setResult(GroupMainActivity.groupRequestCode())
            finish()
        }, {
            // On failure the screen stays open with its entries, so saving can be tried again.
            alertError(it)
        })
    }
}
