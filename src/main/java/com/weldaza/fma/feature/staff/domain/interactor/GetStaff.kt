/*
 * Fetches one staff record by id and site from StudioApi.
 */
package com.weldaza.fma.feature.staff.domain.interactor

import api.StudioApi
import staff.StaffRequest

class GetStaff(private val api: StudioApi) {
    suspend fun execute(request: StaffRequest) = api.staff(request)
}
