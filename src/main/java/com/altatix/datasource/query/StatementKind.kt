package com.altatix.datasource.query

/** What a SQL statement does: reads data, changes data, or changes the schema. */
enum class StatementKind {
    READ,
    WRITE,
    SCHEMA,
}
