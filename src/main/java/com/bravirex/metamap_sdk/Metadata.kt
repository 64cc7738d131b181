package com.bravirex.metamap_sdk

object Metadata {
    /** Every key that Config reads and writes; fromJsonString keeps all other keys as additional data. */
    val configKeys: Set<String> = setOf(
        "MetaMapServer",
        "showAnalyticsLogs",
        "sdkType",
        "identityId",
        "fixedLanguage",
        "configAccentColor",
        "configTitleTextColor",
        "configSubtitleTextColor",
        "configBackgroundColor",
        "configLineColor",
        "regularFont",
        "boldFont",
    )
}
