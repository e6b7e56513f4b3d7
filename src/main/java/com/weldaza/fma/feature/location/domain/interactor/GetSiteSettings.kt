/*
 * Fetches site settings straight from StudioApi; failures throw to the caller.
 */
package com.weldaza.fma.feature.location.domain.interactor

import api.StudioApi

class GetSiteSettings(private val api: StudioApi) {
    suspend fun execute() = api.siteSettings()
}
