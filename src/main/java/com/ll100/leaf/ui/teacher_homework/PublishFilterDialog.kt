/*
 * A dialog-style activity in which a teacher picks a module and then a unit within it, and gets
 * both ids back. onCreate reads the preselected ids and the module list from the intent. It fills
 * the labels when both ids match, then builds two wheel pickers and binds each one to its label.
 * Choosing another module resets the unit and rebuilds the unit picker over that module's units.
 * Confirm returns the two ids only when both are set.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Button
import kotterknife.bindView
import com.bigkoo.pickerview.OptionsPickerView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.Textbook2
import com.ll100.leaf.ui.common.BaseActivity
import com.xw.repo.VectorCompatTextView

class PublishFilterDialog : BaseActivity() {

  val moduleText: VectorCompatTextView by bindView(R.id.module_text)
  val unitText: VectorCompatTextView by bindView(R.id.unit_text)
  val cancelButton: Button by bindView(R.id.filter_cancel)
  val confirmButton: Button by bindView(R.id.filter_confirm)

  /**
   * Picker wheel indexes map straight into this list, so its order must match the names handed to
   * setNPicker.
   */
  val unitModules = ArrayList<Textbook2>()
  var selectedUnitModuleId: Long? = null
  var selectedUnitId: Long? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.teacher_publish_filter_dialog)

    // A missing extra reads as null, which matches no id, so the labels stay unset and both pickers
    // start at index 0.
    selectedUnitModuleId = intent.getLongExtra("selectedUnitModuleId", -1).takeIf { it != -1L }
    selectedUnitId = intent.getLongExtra("selectedUnitId", -1).takeIf { it != -1L }
    @Suppress("UNCHECKED_CAST")
    unitModules.addAll(intent.getSerializableExtra("unitModules") as ArrayList<Textbook2>)

    // Ids that match nothing leave the layout's own label text in place, while the selected fields
    // keep their intent values.
    val unitModule = unitModules.firstOrNull { it.id == selectedUnitModuleId }
    val unit = unitModule?.units?.firstOrNull { it.id == selectedUnitId }

    if (unitModule != null && unit != null) {
      moduleText.text = unitModule.name
      unitText.text = unit.name
    }

    showModulePicker(unitModule)
    // With no matched module this passes null, so tapping the unit label only shows an alert until
    // a module is picked.
    showUnitPicker(unitModule?.units)

    cancelButton.setOnClickListener { finish() }

    confirmButton.setOnClickListener {
      // Both ids become set as soon as any new module is picked, because a module pick also
      // selects its first unit.
      if (selectedUnitModuleId != null && selectedUnitId != null) {
        val intent = Intent()
        intent.putExtra("selectedUnitModuleId", selectedUnitModuleId!!)
        intent.putExtra("selectedUnitId", selectedUnitId!!)
        // The caller has to compare the result code against TextbookListFragment.filterRequestCode
        // rather than RESULT_OK.
        setResult(TextbookListFragment.filterRequestCode, intent)

        finish()
      } else {
        showAlert("请先选择模块和单元")
      }
    }
  }

  private inner class ModulePickerClickListener(private val picker: OptionsPickerView<*>): View.OnClickListener {
    override fun onClick(v: View) {
      picker.show()
    }
  }

  private inner class UnitPickerClickListener(private val picker: OptionsPickerView<*>): View.OnClickListener {
    override fun onClick(v: View) {
      picker.show()
    }
  }

  fun showModulePicker(currentUnitModule: Textbook2?) {
    // indexOfFirst gives -1 when no id matches, and setSelectOptions then falls back to index 0.
    val selectedUnitModuleIndex = unitModules.indexOfFirst { it.id == selectedUnitModuleId }

    val builder = OptionsPickerView.Builder(this, OptionsPickerView.OnOptionsSelectListener { options1, options2, options3, view ->
      val unitModule = unitModules[options1]
      // Each module needs at least one unit here, since first() throws on an empty list.
      val unit = unitModule.units.first()

      // Switching to another module resets the unit to that module's first one
      if (selectedUnitModuleId != unitModule.id) {
        selectedUnitModuleId = unitModule.id
        moduleText.text = unitModule.name

        selectedUnitId = unit.id
        unitText.text = unit.name
        // Rebuilding replaces unitText's click listener with a picker over the new module's units,
        // so the unit wheel never lists a previous module's units.
        showUnitPicker(unitModule.units)
      }
    })
      .setOutSideCancelable(true)
      .setCancelText("取消")
      .setCancelColor(ContextCompat.getColor(this, R.color.teacher_theme))
      .setSubmitText("确定")
      .setSubmitColor(ContextCompat.getColor(this, R.color.red))
      .setSelectOptions(if (selectedUnitModuleIndex != -1) selectedUnitModuleIndex else 0)

    val pvOptions = OptionsPickerView<String>(builder)
    // Only one wheel is used; the second and third levels are passed as null.
    pvOptions.setNPicker(unitModules.map { u -> u.name }, null, null)

    moduleText.setOnClickListener(ModulePickerClickListener(pvOptions))
  }

  fun showUnitPicker(units: List<Unit2>?) {
    if (units === null) {
      unitText.setOnClickListener { showAlert("请先选择模块") }
      return
    }

    val selectedUnitIndex = units.indexOfFirst { it.id == selectedUnitId }

    val builder = OptionsPickerView.Builder(this, OptionsPickerView.OnOptionsSelectListener { options1, options2, options3, view ->
      val unit = units[options1]
      // Only the unit changes here; the module stays whatever was last chosen.
      selectedUnitId = unit.id
      unitText.text = unit.name
    })
      .setOutSideCancelable(true)
      .setCancelText("取消")
      .setCancelColor(ContextCompat.getColor(this, R.color.teacher_theme))
      .setSubmitText("确定")
      .setSubmitColor(ContextCompat.getColor(this, R.color.red))
      .setSelectOptions(if (selectedUnitIndex != -1) selectedUnitIndex else 0)

    val pvOptions = OptionsPickerView<String>(builder)
    pvOptions.setNPicker(units.map { u -> u.name }, null, null)

    unitText.setOnClickListener(UnitPickerClickListener(pvOptions))
  }

}
