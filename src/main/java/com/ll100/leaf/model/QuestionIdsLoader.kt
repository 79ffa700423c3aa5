package com.ll100.leaf.model

class QuestionIdsLoader: IndexedStore<Question>() {

    /**
     * Adds the id of each index entry.
     */
    override fun setupIndexes() {
        addAll(getIndexes().map { it.id })
    }

}
