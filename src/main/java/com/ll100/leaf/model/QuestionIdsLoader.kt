package com.ll100.leaf.model

class QuestionIdsLoader: IndexedStore<Question>() {

    /**
     * Indexes the questions by id.
     */
    override fun setupIndexes() {
        idIndex = indexes.createIndex { it.id }
    }

}
