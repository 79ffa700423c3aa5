/*
 * Base activity for working on one homework, acting as the HomeworkSource for its own
 * HomeworkFinisher. When the session is ready it reads the homework, workathon and optional paper
 * from intent extras, so the lateinit fields must not be read before onSessionReady.
 * fetchHomeworkPaper and refreshHomework return Observables whose mapping step stores the server's
 * paper or homework and emits "OK".
 */
package com.ll100.leaf.ui.student_homework

import android.os.Bundle
import com.ll100.leaf.client.StudentHomeworkFetchRequest
import com.ll100.leaf.client.StudentHomeworkPaperRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.TextbookCourseware as Homework
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.ui.common.AccountActivity
import io.reactivex.Observable
import timber.log.Timber

open class StudentHomeworkActivity : AccountActivity(), HomeworkSource {
    open lateinit var homework: Homework
    open lateinit var workathon: Workathon
    override lateinit var student: Account
    override var homeworkPaper: HomeworkPaper? = null
    protected lateinit var helper: HomeworkFinisher

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        student = studentAccount
        homework = intent.getSerializableExtra("homework") as Homework
        workathon = intent.getSerializableExtra("workathon") as Workathon
        // as? turns a missing or mistyped extra into null, while the two hard casts above throw
        // instead.
        homeworkPaper = intent.getSerializableExtra("homeworkPaper") as? HomeworkPaper
        helper = HomeworkFinisher(this)

        Timber.d("Homework: %s", homework.id)
    }

    fun fetchHomeworkPaper(): Observable<String> {
        // A paper passed in with the intent is reused as is
        if (homeworkPaper != null) return Observable.just("OK")

        val request = StudentHomeworkPaperRequest()
        request.buildMultipartBuilder().setHomework(homework)

        return executeRequest(request).map { paper ->
            homeworkPaper = paper
            return@map "OK"
        }
    }

    fun refreshHomework(): Observable<String> {
        val request = StudentHomeworkFetchRequest()
        request.buildMultipartBuilder().homework(homework)

        return executeRequest(request).map {
            homework = it
            return@map "OK"
        }
    }
}
