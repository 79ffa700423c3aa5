/*
 * Finds the textbook for a subject by trying sources through ApiClient in order. First it tries
 * the stored schoolbook id for the key. Then it looks up by the account's class or grade, and last
 * it takes the first textbook listed for the subject. The first result wins.
 */
package com.ll100.leaf.repository

import com.ll100.leaf.client.SchoolbookRequest
import com.ll100.leaf.client.SubjectSchoolbooksRequest
import com.ll100.leaf.core.ApiClient
import com.ll100.leaf.core.AppCache
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Grade
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.Textbook
import io.reactivex.Observable

class LearningRepository(
  private val account: Account,
  private val session: AppCache,
  val leafClient: ApiClient
) {

  fun loadClazz(key: String): Observable<Textbook> {
    val selectedSchoolbookIds = session.selectedSchoolbookIds

    // A null id gives an empty observable, so the caller falls through to the next source.
    return when (val schoolbookId = selectedSchoolbookIds.getValue(key)) {
      null -> Observable.empty()
      else -> leafClient.invoke(SchoolbookRequest().apply {
        buildMultipartBuilder().withSchoolbookId(schoolbookId)
      })
    }
  }

  fun loadClazzForSubject(key: String, subject: Subject2): Observable<Textbook> {
    // concat subscribes to each source only after the one before completes, and take(1) stops at
    // the first textbook, so later requests go out only when earlier ones complete empty.
    return Observable.concat(
        loadClazz(key),
        loadForSubject(subject),
        loadUserClazzesBySubject(subject)
    ).take(1)
  }

  fun loadForSubject(subject: Subject2): Observable<Textbook> {
    val studentExtra = account.studentExtra
    val primaryClazz = studentExtra?.primaryClazz
    val primaryGrade = account.primaryGrade
    // A primary class comes before a primary grade; with neither, this source emits nothing.
    return when {
      primaryClazz != null -> {
        loadForUserClazzes(subject)
      }
      primaryGrade != null -> {
        loadForGrade(primaryGrade, subject)
      }
      else -> Observable.empty<Textbook>()
    }
  }

  fun loadForUserClazzes(subject: Subject2): Observable<Textbook> {
    return session.clazzs.fetchDefault().flatMap { userClazzs ->
      val clazz = userClazzs.firstOrNull()
      leafClient.invoke(SubjectSchoolbooksRequest().apply {
        buildMultipartBuilder().withClazz(clazz).withSubject(subject)
      }).flatMap {
        when {
          it.isEmpty() -> Observable.empty<Textbook>()
          else -> Observable.just(it.first())
        }
      }
    }
  }

  fun loadForGrade(grade: Grade, subject: Subject2): Observable<Textbook> {
    // The fetched classes are not read; the grade lookup runs once per emission of fetchDefault.
    return session.clazzs.fetchDefault().flatMap {
      leafClient.invoke(SubjectSchoolbooksRequest().apply {
        buildMultipartBuilder().withGradeCodeEq(grade.code).withSubject(subject)
      }).flatMap {
        when {
          it.isEmpty() -> Observable.empty<Textbook>()
          else -> Observable.just(it.first())
        }
      }
    }
  }

  fun loadUserClazzesBySubject(subject: Subject2): Observable<Textbook> {
    return leafClient.invoke(SubjectSchoolbooksRequest().apply {
      buildMultipartBuilder().withSubject(subject)
    }).map {
      FirstClazzSelector.firstOf(it)
    }
  }

  private object FirstClazzSelector {
    fun firstOf(it: ArrayList<Textbook>): Textbook {
      // first() throws NoSuchElementException on an empty list, ending the chain with an error
      // rather than completing empty.
      return it.first()
    }
  }
}
