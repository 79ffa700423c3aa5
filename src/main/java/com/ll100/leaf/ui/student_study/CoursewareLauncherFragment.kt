/*
 * A base fragment that opens the self-study screen for a piece of courseware. startCourseware
 * builds one set of extras and checks the courseware's type flags in a fixed order. It starts the
 * matching activity from the hosting activity, or shows an alert when no flag is set.
 */
package com.ll100.leaf.ui.student_study

import android.content.Intent
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.PaperSubmission
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.BaseFragment
import org.jetbrains.anko.internals.AnkoInternals

open class CoursewareLauncherFragment : BaseFragment() {
    /**
     * Starts empty; the shown code only declares it.
     */
    var answerSheets = ArrayList<PaperSubmission>()

    /**
     * Chooses the screen from the courseware type and passes the same four extras to every screen.
     * unitText and answerSheet may be null.
     */
    fun startCourseware(courseware: Courseware2, schoolbook: Textbook, unitText: Courseware?, answerSheet: PaperSubmission?) {
        // The pairs are typed as Any? so that the null unitText and answerSheet fit the same
        // array.
        val intentPairs = arrayOf<Pair<String, Any?>>(
                "courseware".to(courseware),
                "schoolbook".to(schoolbook),
                "unitText".to(unitText),
                "answerSheet".to(answerSheet)
        )
        var activityJump: Intent? = null
        // The checks run in order and the first true flag wins. A test paper that is also a
        // reference opens TestPaperActivity.
        if (courseware.isTestPaper) {
            activityJump = AnkoInternals.createIntent(userBaseActivity, TestPaperActivity::class.java, intentPairs)
        } else if (courseware.isReference) {
            activityJump = AnkoInternals.createIntent(userBaseActivity, ReferenceActivity::class.java, intentPairs)
        } else if (courseware.isListenText) {
            activityJump = AnkoInternals.createIntent(userBaseActivity, UnitTextActivity::class.java, intentPairs)
        } else if (courseware.isSpeechText) {
            activityJump = AnkoInternals.createIntent(userBaseActivity, SpeechTextActivity::class.java, intentPairs)
        } else if (courseware.isRepeatText) {
            activityJump = AnkoInternals.createIntent(userBaseActivity, RepeatTextActivity::class.java, intentPairs)
        }
        if (activityJump != null) {
            // Started for a result with request code 0 on the hosting activity.
            userBaseActivity.startActivityForResult(activityJump, 0);
        } else {
            // No flag matched, so an alert is shown and nothing is started.
            userBaseActivity.showAlert("暂不支持此类型自学")
        }
    }
}
