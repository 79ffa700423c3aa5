/*
 * Previews a partition as an entry, using the partition's title (empty when null) and the
 * partition's own id.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.PaperEntry
import com.ll100.leaf.model.Partition

class PartitionItem(entry: PaperEntry, partition: Partition) : EntryPreview(entry) {

  init {
    contentHtml = partition.title ?: ""
    entryId = partition.id
  }

}
