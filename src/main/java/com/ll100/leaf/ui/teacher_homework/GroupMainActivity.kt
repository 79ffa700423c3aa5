/*
 * Shows the class's groups as tabs so students can be chosen from one of them. The intent supplies
 * the class, all its students, the current selection and the group id. refreshGroups loads the
 * groups and puts a locally built "all students" group at position 0. It then rebuilds the pager,
 * so tab positions equal group ids. selectStudents returns the chosen students with that position,
 * under PublishMainActivity.studentRequestCode.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.Fragment
import android.app.FragmentManager
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v13.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.client.ClazzGroupsRequest
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.StudentMembership
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

/**
 * Picks the students of a homework, from the whole class (tab 0, group id 0) or from one of its
 * groups; a group id here is the tab position, handed back with the chosen students.
 */
@Version(R.layout.activity_teacher_workathon_group)
class GroupMainActivity : AccountActivity() {

    val tabLayout: TabLayout by bindView(R.id.group_tab_layout)
    val viewPager: ViewPager by bindView(R.id.group_view_pager)

    lateinit var clazz: Grade2
    private var students: List<StudentMembership> = listOf()
    private var selectedStudents: List<StudentMembership> = listOf()
    /**
     * -1 when the intent has none. Every use clamps it with Math.max, so -1 means tab 0.
     */
    private var groupId = -1
    private val groups = ArrayList<Clazz>()

    companion object {
        // Both the request code of the create and edit screens and the result code they return
        fun groupRequestCode(): Int = 2
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        setToolbarTitle("选择学生")
        clazz = intent.getSerializableExtra("clazz") as Grade2
        // Unchecked casts: a missing extra fails the cast and throws.
        students = intent.getSerializableExtra("students") as List<StudentMembership>
        selectedStudents = intent.getSerializableExtra("selectedStudents") as List<StudentMembership>
        groupId = intent.getIntExtra("groupId", -1)
        refreshGroups()
    }

    fun refreshGroups() {
        val request = ClazzGroupsRequest()
        request.prepare().withClazz(clazz)
        executeRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe({ clazzGroups ->
            groups.clear()
            // Built locally rather than loaded, and holds every student passed in. It always sits
            // at position 0.
            groups.add(Clazz().apply {
                name = "全部学生"
                students = this@GroupMainActivity.students
            })
            groups.addAll(clazzGroups)
            // A new adapter rebuilds every page from the refreshed groups.
            viewPager.adapter = GroupPagerAdapter(fragmentManager)
            tabLayout.setupWithViewPager(viewPager)
            // groupId 2 opens the third tab, and -1 opens the first.
            viewPager.currentItem = Math.max(groupId, 0)
        }, {
            alertError(it)
        })
    }

    fun selectStudents(selectedStudents: List<StudentMembership>, groupId: Int) {
        val data = Intent()
        // Copied into an ArrayList so the extra is Serializable.
        data.putExtra("selectedStudents", ArrayList(selectedStudents))
        data.putExtra("groupId", groupId)
        setResult(PublishMainActivity.studentRequestCode, data)
        finish()
    }

    inner class GroupPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        // The current selection shows on the tab it was made on
        override fun getItem(position: Int): Fragment {
            // With groupId 3, only page 3 gets the current selection and every other page starts
            // empty. With groupId -1, page 0 gets it.
            val selected = if (position == Math.max(groupId, 0)) selectedStudents else listOf()
            return GroupStudentsFragment.newInstance(clazz, groups[position], groups, ArrayList(selected), position)
        }

        override fun getCount(): Int {
            return groups.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return groups[position].name
        }
    }
}
