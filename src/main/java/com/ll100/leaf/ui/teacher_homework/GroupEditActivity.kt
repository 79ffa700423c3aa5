/*
 * Reuses the creation screen for an existing group passed in the intent. The group is read before
 * the parent setup starts the load, whose callback calls initialSelection and reads it. Saving
 * sends an update instead of a create. Deleting goes through the same sendGroupRequest, so it ends
 * with the same result code.
 */
package com.ll100.leaf.ui.teacher_homework

import android.os.Bundle
import android.view.View
import com.ll100.leaf.client.GroupDeleteRequest
import com.ll100.leaf.client.GroupUpdateRequest
import com.ll100.leaf.model.ClassEnrollment
import com.ll100.leaf.model.Clazz

/**
 * Renames a group, changes its students or deletes it.
 */
class GroupEditActivity : GroupCreateActivity() {

    lateinit var group: Clazz

    override fun onSessionReady(savedInstanceState: Bundle?) {
        group = intent.getSerializableExtra("group") as Clazz
        super.onSessionReady(savedInstanceState)
        // Runs after the parent sets its title, so this one replaces it.
        setToolbarTitle("编辑分组")
        nameEditText.setText(group.name)
        deleteButton.visibility = View.VISIBLE
        deleteButton.setOnClickListener { deleteGroup() }
    }

    override fun initialSelection(studentships: List<ClassEnrollment>): MutableList<ClassEnrollment> {
        // A studentship starts selected when its student is found, by equality, in the group's
        // students.
        return studentships.filter { group.students.contains(it.student) }.toMutableList()
    }

    override fun save() {
        val request = GroupUpdateRequest()
        request.prepare().withClazz(clazz).withGroup(group).setName(nameEditText.text.toString()).setStudentshipIds(selectedStudentshipIds())
        sendGroupRequest(request)
    }

    private fun deleteGroup() {
        // The delete request is sent only from the confirmation's emission.
        confirmDialog("提示", "是否删除该分组", "删除", "取消").subscribe {
            val request = GroupDeleteRequest()
            request.prepare().withClazz(clazz).withGroup(group)
            sendGroupRequest(request)
        }
    }
}
