/*
 * Forces HTTPS on each Ktor URLBuilder it is applied to, and sets its host to the manager's
 * baseUrl when none was given.
 */
package com.bravirex.sdk_components.common.managers.request_manager

import io.ktor.http.URLBuilder
import io.ktor.http.URLProtocol

internal class UrlBuilderConfigurer(
    private val manager: ApiRequestManager
) : (URLBuilder) -> Unit {

    override fun invoke(builder: URLBuilder) {
        builder.apply {
            protocol = URLProtocol.HTTPS
            // Ktor's URLBuilder starts with host "localhost", so this matches unset hosts; any
            // other explicit host is kept.
            if (host.isEmpty() || host == "localhost") {
                host = manager.baseUrl
            }
        }
    }
}
