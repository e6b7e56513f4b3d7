/*
 * Booking use cases; those holding a StudioApi pass their argument straight to one of its calls
 * and return the answer, with no mapping or error handling, so a failing call throws to the
 * caller.
 */
package com.weldaza.fma.feature.book.domain.interactor

import api.StudioApi
import request.SessionLengthRequest
import request.SessionTimesRequest

class GetActiveSessionTimes(private val api: StudioApi) {
    suspend fun execute(request: SessionTimesRequest) = api.activeSessionTimes(request)
}

class GetSessionLength(private val api: StudioApi) {
    suspend fun execute(request: SessionLengthRequest) = api.sessionLength(request)
}

class GetAppointment(private val api: StudioApi) {
    suspend fun execute(visitId: Long) = api.appointment(visitId)
}

/** Injected into the appointment detail screen; nothing calls it yet. */
class CancelAppointment
