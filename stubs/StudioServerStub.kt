// Stand-in for the studio-booking web API, which can't be reached here: it answers every StudioApi
// call from the JSON data it is given (by default studio.json beside this file), after yielding on the
// caller's thread, so that each answer arrives later as a server's would.
package stubs

import api.AppointmentResponse
import api.AppointmentStaff
import api.GymSettings
import api.SessionTime
import api.SiteSettings
import api.StudioApi
import com.weldaza.fma.model.Staff
import datetime.toDate
import kotlinx.coroutines.yield
import org.json.JSONObject
import request.SessionLengthRequest
import request.SessionTimesRequest
import staff.StaffRequest
import java.time.LocalDateTime

class StudioServerStub(json: String) : StudioApi {
    private val data = JSONObject(json)

    private suspend fun <T> call(block: () -> T): T {
        yield()
        return block()
    }

    private fun list(name: String) = data.getJSONArray(name).let { a -> List(a.length()) { a.getJSONObject(it) } }

    private fun find(name: String, what: String, match: (JSONObject) -> Boolean) =
        list(name).firstOrNull(match) ?: throw NoSuchElementException("Unknown $what")

    override suspend fun gymSettings() = call { GymSettings(data.getJSONObject("gymSettings").getBoolean("isEnabled")) }

    override suspend fun siteSettings() =
        call { SiteSettings(data.getJSONObject("siteSettings").getBoolean("isBookingEnabled")) }

    override suspend fun activeSessionTimes(request: SessionTimesRequest) = call {
        list("sessionTimes")
            .filter { it.getLong("sessionTypeId").toString() == request.sessionTypeId }
            .map { SessionTime(LocalDateTime.parse(it.getString("dateTime"))) }
            .filter { it.dateTime.toDate() in request.startDate..request.endDate }
    }

    override suspend fun sessionLength(request: SessionLengthRequest) = call {
        val type = find("sessionTypes", "session type ${request.sessionTypeId}") {
            it.getLong("id").toString() == request.sessionTypeId
        }
        val length = type.getLong("length")
        type.optJSONObject("staffLengths")?.optLong(request.staffId, length) ?: length
    }

    override suspend fun appointment(visitId: Long) = call {
        val visit = find("appointments", "visit $visitId") { it.getLong("visitId") == visitId }
        AppointmentResponse(
            Id = visitId,
            Staff = AppointmentStaff(visit.getLong("staffId")),
            AppointmentTypeID = visit.getLong("appointmentTypeId"),
            StartDateTime = LocalDateTime.parse(visit.getString("start")),
            EndDateTime = LocalDateTime.parse(visit.getString("end")),
            Notes = visit.optString("notes"),
        )
    }

    override suspend fun staff(request: StaffRequest) = call {
        val staff = find("staff", "staff ${request.staffId} at site ${request.siteId}") {
            it.getLong("id") == request.staffId && it.getString("siteId") == request.siteId
        }
        Staff(staff.getLong("id"), staff.getString("name"))
    }

    companion object {
        /** The stand-in over the bundled studio.json. */
        fun bundled() = StudioServerStub(StudioServerStub::class.java.getResource("/studio.json")!!.readText())
    }
}
