/*
 * A dialog-style activity lets a teacher pick either the whole paper or one partition from a list
 * passed in the launching intent, and hands the choice back to the caller. onCreate reads the
 * "partitions" extra and wires three taps: the label opens a wheel picker, cancel just finishes,
 * and confirm returns the current selection. Inside this class only the picker callback changes
 * selectedPartition, which the confirm handler then sends back.
 */
package com.ll100.leaf.ui.teacher_study

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.widget.Button
import kotterknife.bindView
import com.bigkoo.pickerview.OptionsPickerView
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Partition
import com.ll100.leaf.ui.common.BaseActivity
import com.xw.repo.VectorCompatTextView
import java.util.ArrayList

class PublishByPartitionDialog: BaseActivity() {
  companion object {
    /**
     * Confirm reports this value rather than RESULT_OK, so the caller must check for 100.
     */
    val resultCode = 100
  }

  val cancelButton by bindView<Button>(R.id.filter_cancel)
  val confirmButton by bindView<Button>(R.id.filter_confirm)
  val selectPartitionTextView by bindView<VectorCompatTextView>(R.id.module_text)
  /**
   * Private setter: only onCreate fills this. Its order maps to picker rows 1 onward.
   */
  var partitions: List<Partition> = ArrayList()
    private set
  /**
   * Null stands for the whole paper, and also for no choice made yet.
   */
  var selectedPartition: Partition? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.teacher_publish_partition_dialog)
    // The cast fails at startup unless the caller put an ArrayList of Partition under
    // "partitions".
    partitions = getIntent().getSerializableExtra("partitions") as ArrayList<Partition>

    RxView.clicks(selectPartitionTextView).subscribe {
      showPartitionPicker()
    }
    RxView.clicks(cancelButton).subscribe {
      finish()
    }
    // Confirm also works before the picker is ever opened, sending a null selection.
    RxView.clicks(confirmButton).subscribe {
      val intent = Intent()
      intent.putExtra("selectPartition", selectedPartition)
      setResult(resultCode, intent)
      finish()
    }
  }

  fun showPartitionPicker() {
    val builder = OptionsPickerView.Builder(
            this,
            OptionsPickerView.OnOptionsSelectListener { options1, options2, options3, v ->
              // Row 0 is the whole paper, so partitions start at row 1
              selectedPartition = if (options1 >= 1) partitions[options1 - 1].apply {
                // For example, choosing row 2 selects partitions[1] and shows its title on the
                // label.
                selectPartitionTextView.text = title
              } else null.apply { selectPartitionTextView.text = "整张试卷" }
            })
            .setOutSideCancelable(true)
            .setCancelText("取消")
            .setCancelColor(ContextCompat.getColor(this, R.color.teacher_theme))
            .setSubmitText("确定")
            .setSubmitColor(ContextCompat.getColor(this, R.color.red))
    val pvOptions = OptionsPickerView<String>(builder)
    val items1 = ArrayList<String>().apply {
      add("整张试卷")
    }
    // With three partitions, items1 holds four rows: the whole-paper label, then each title in
    // list order.
    val items = partitions.map { it.title }
    items1.addAll(items)
    pvOptions.setNPicker(items1, null, null)
    // The picker opens on this first tap; this replaces the click handler set in onCreate, so
    // every later tap shows the same picker without rebuilding it.
    RxView.clicks(selectPartitionTextView).subscribe { pvOptions.show() }
    pvOptions.show()
  }
}
