/*
 * Appointment models; the Serializable ones can go into a Bundle, which is how the view model test
 * passes a ScheduleItem.
 */
package com.weldaza.fma.model

import java.io.Serializable
import java.time.LocalDateTime
import java.util.Date

data class SessionType(val id: Long) : Serializable

data class Staff(val id: Long, val name: String) : Serializable

data class ScheduleItem(
    val sessionType: SessionType?,
    val staff: Staff?,
    val localStartDateTime: LocalDateTime?,
    val localBookableEndDateTime: LocalDateTime?,
) : Serializable

/**
 * Holds its times as Date, unlike ScheduleItem's LocalDateTime.
 */
data class Visit(val id: Long, val staff: Staff?, val startDateTime: Date?, val endDateTime: Date?)

data class VisitDetails(val appointmentTypeId: Long, val notes: String)
