package com.weldaza.fma.feature.profile.domain.interactor

import api.StudioApi

class GetGymSettings(private val api: StudioApi) {
    suspend fun execute() = api.gymSettings()
}

/** Injected into the appointment detail screen; nothing calls it yet. */
class GetUserLoginStatus
