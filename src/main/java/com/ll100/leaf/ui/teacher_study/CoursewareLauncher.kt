/*
 * Chooses and starts the study screen that fits a courseware's type. openStudy checks the
 * courseware's type flags one after another and builds an intent for the matching activity. The
 * intent carries the same four objects under fixed keys, and the hosting activity starts it for a
 * result with request code 0. When no flag matches, an alert is shown instead. Subclasses such as
 * the textbook list call openStudy when an item is tapped.
 */
package com.ll100.leaf.ui.teacher_study

import android.content.Intent
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.model.Course2 as Textbook
import com.ll100.leaf.model.Courseware as UnitText
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.student_study.ReferenceActivity
import com.ll100.leaf.ui.student_study.RepeatTextActivity
import com.ll100.leaf.ui.student_study.SpeechTextActivity
import com.ll100.leaf.ui.student_study.UnitTextActivity
import org.jetbrains.anko.intentFor

open class CoursewareLauncher : BaseFragment() {
    /**
     * unitText may be null, as the textbook list passes it, and it is still put into the intent
     * under its key.
     */
    fun openStudy(textbook: Textbook, courseware: Courseware, schoolbook: Schoolbook, unitText: UnitText?) {
        var intent: Intent? = null
        // The first true flag wins, so a courseware with several flags set opens the screen of the
        // earliest branch, a test paper before a reference.
        when {
            courseware.isTestPaper ->
                intent = userBaseActivity.intentFor<TestPaperActivity>("courseware" to courseware, "schoolbook" to schoolbook, "unitText" to unitText, "textbook" to textbook)

            courseware.isReference ->
                intent = userBaseActivity.intentFor<ReferenceActivity>("courseware" to courseware, "schoolbook" to schoolbook, "unitText" to unitText, "textbook" to textbook)

            courseware.isListenText ->
                intent = userBaseActivity.intentFor<UnitTextActivity>("courseware" to courseware, "schoolbook" to schoolbook, "unitText" to unitText, "textbook" to textbook)

            courseware.isSpeechText ->
                intent = userBaseActivity.intentFor<SpeechTextActivity>("courseware" to courseware, "schoolbook" to schoolbook, "unitText" to unitText, "textbook" to textbook)

            courseware.isRepeatText ->
                intent = userBaseActivity.intentFor<RepeatTextActivity>("courseware" to courseware, "schoolbook" to schoolbook, "unitText" to unitText, "textbook" to textbook)
        }

        // intent stays null only when no branch matched.
        if (intent != null) {
            userBaseActivity.startActivityForResult(intent, 0)
        } else {
            userBaseActivity.showAlert("暂不支持此类型自学")
        }
    }
}
