/*
 * Builds the statistics page list, inserting a partition header page ahead of headings, and
 * renders each page as either a question grid or a header view. The constructor fills buildPages,
 * the list handed to TestPaperPageAdapter. renderPage dispatches on the page type through a
 * PageListener and delivers the inflated view through the ResultHolder.
 */
package com.ll100.leaf.ui.common.testable

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DimensUtil
import com.ll100.leaf.model.Partition
import com.ll100.leaf.model.QuestionAnswer
import com.ll100.leaf.model.ResultHolder
import com.ll100.leaf.ui.teacher_homework.TestPaperPageAdapter

class StatPageListAdapter(pages: List<TestPage>, val onItemClick: (Long) -> Unit, partitions: List<Partition>, val style: PageStatus, val answers: List<QuestionAnswer>? = java.util.ArrayList(), buildPages: MutableList<TestPage> = java.util.ArrayList()) : TestPaperPageAdapter(buildPages) {

    init {
        // a partition header goes before the first heading that belongs to each partition
        val newPartitions = ArrayList<Partition>()
        newPartitions.addAll(partitions)
        // For pages [H1 in partition 7, grid, H2 in 7, H3 in 8] the result is [P7, H1, grid, H2,
        // P8, H3]; partitions that match no heading get no header. Inserted PartitionItems go only
        // into buildPages, so the loop never revisits them.
        for (page in pages) {
            when (page) {
                is EntryPreview -> {
                    // The heading's first entry decides its partition, and an empty entries list
                    // throws NoSuchElementException.
                    val entry = page.entries.first()
                    val partition = newPartitions.firstOrNull { entry.partitionId == it.id }
                    if (partition != null) {
                        buildPages.add(PartitionItem(entry, partition))
                        // Removing the partition keeps its header on the first matching heading
                        // only.
                        newPartitions.remove(partition)
                    }
                }
            }
            buildPages.add(page)
        }
    }

    override fun renderPage(page: TestPage, parent: ViewGroup, result: ResultHolder<View>) {
        return page.accept(object : PageListener {
            override fun onQuestionPage(page: QuestionPage) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.question_stat_grid, parent, false) as QuestionStatGridView
                view.numColumns = DimensUtil.columnCount(parent.context, 55f)
                view.setup(onItemClick, style, answers)
                result.value = view
            }

            // PartitionItem pages added by the constructor get the partition header layout; other
            // headings get the primary or secondary layout depending on isPrimaryHeading.
            override fun onHeadingPage(page: EntryPreview) {
                when (page) {
                    is PartitionItem -> {
                        result.value = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_partition_header, parent, false)
                    }
                    else -> {
                        if (page.isPrimaryHeading) {
                            result.value = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_header, parent, false)
                        } else {
                            result.value = LayoutInflater.from(parent.context).inflate(R.layout.workathon_statistics_secondary_header, parent, false)
                        }
                    }
                }
            }
        })
    }
}
