package com.altatix.analytics.question

/** A question paired with its id, path and version. */
data class QuestionFile(val id: String, val path: String, val version: String, val question: Question)
