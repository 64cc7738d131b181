package com.bravirex.sdk_components.common.managers.request_manager

/** Where the SDK's requests go: baseUrl is the host that UrlBuilderConfigurer sets on a URL that has none. */
class ApiRequestManager(val baseUrl: String)
