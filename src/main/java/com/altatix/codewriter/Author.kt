package com.altatix.codewriter

/** Who a write to the open folder is made for. */
enum class Author {
    USER,
}
