package com.valvolia.golf.stancerapp

/** The data of the last `_nativeCallback(method, data)` the app loaded into its page. */
fun AppHost.answer(method: String): String? =
    answers.lastOrNull { it.contains("_nativeCallback('$method', ") }?.substringAfter("'$method', ")?.removeSuffix(")")
