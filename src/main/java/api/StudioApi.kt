package api

import com.weldaza.fma.model.Staff
import request.SessionLengthRequest
import request.SessionTimesRequest
import staff.StaffRequest
import java.time.LocalDateTime

/** The studio-booking server, as the interactors call it. */
interface StudioApi {
    suspend fun gymSettings(): GymSettings
    suspend fun siteSettings(): SiteSettings
    suspend fun activeSessionTimes(request: SessionTimesRequest): List<SessionTime>
    suspend fun sessionLength(request: SessionLengthRequest): Long
    suspend fun appointment(visitId: Long): AppointmentResponse
    suspend fun staff(request: StaffRequest): Staff
}

data class GymSettings(val isEnabled: Boolean)

data class SiteSettings(val isBookingEnabled: Boolean)

data class SessionTime(val dateTime: LocalDateTime)

/** A booked appointment as the server gives it, with the server's field names. */
@Suppress("PropertyName")
data class AppointmentResponse(
    val Id: Long,
    val Staff: AppointmentStaff,
    val AppointmentTypeID: Long,
    val StartDateTime: LocalDateTime,
    val EndDateTime: LocalDateTime,
    val Notes: String,
)

/** The staff member an appointment names; the full record comes from StudioApi.staff. */
data class AppointmentStaff(val id: Long)
