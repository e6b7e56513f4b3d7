/*
 * Turns a server appointment into app models, with Staff supplied by the caller, possibly null.
 * mapScheduleItem keeps local times, while mapVisit converts them to Dates in the device's zone.
 */
package mapper

import api.AppointmentResponse
import com.weldaza.fma.model.ScheduleItem
import com.weldaza.fma.model.SessionType
import com.weldaza.fma.model.Staff
import com.weldaza.fma.model.Visit
import com.weldaza.fma.model.VisitDetails
import datetime.toDate

/**
 * The appointment's end becomes the bookable end.
 */
fun mapScheduleItem(response: AppointmentResponse, staff: Staff?) = ScheduleItem(
    SessionType(response.AppointmentTypeID),
    staff,
    response.StartDateTime,
    response.EndDateTime,
)

fun mapVisit(response: AppointmentResponse, staff: Staff?) =
    Visit(response.Id, staff, response.StartDateTime.toDate(), response.EndDateTime.toDate())

fun mapVisitDetails(response: AppointmentResponse) = VisitDetails(response.AppointmentTypeID, response.Notes)
