/*
 * Wraps a QuestionCategory for a sectioned list: one constructor makes a header row from a title
 * string, the other a content row.
 */
package com.ll100.leaf.ui.teacher_errorbag

import com.chad.library.adapter.base.entity.SectionEntity
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.model.QuestionCategory

class CategoryItem : SectionEntity<QuestionCategory>, Mappable {
  constructor(isHeader: Boolean, header: String): super(isHeader, header)
  constructor(category: QuestionCategory): super(category)
}
