package com.altatix.client

import tools.jackson.module.kotlin.jacksonObjectMapper

/** The JSON mapper every stored file is read and written with; its Kotlin module fills in constructor defaults. */
object Json {
    val mapper = jacksonObjectMapper()
}
