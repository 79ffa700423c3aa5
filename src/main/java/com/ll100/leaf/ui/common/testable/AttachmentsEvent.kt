/*
 * Carries a list of uploaded files as an answer display mode.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.FileUpload

class AttachmentsEvent(val attachments: List<FileUpload>) : AnswerDisplayMode
