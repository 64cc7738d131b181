package com.bravirex.sdk_components.core.utils

import org.json.JSONObject

/** The value under key, or null when the key is missing or holds JSON null. */
fun JSONObject.getOrNull(key: String): Any? =
    if (isNull(key)) null else get(key)
