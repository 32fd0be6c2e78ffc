package com.altatix.dataengineering.read

/** An aggregate query kept beside a question's SQL; it has no fields of its own yet. */
class AggregateQuery
