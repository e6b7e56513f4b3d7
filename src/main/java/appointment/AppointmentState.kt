package appointment

import com.weldaza.fma.model.ScheduleItem
import com.weldaza.fma.model.Visit
import com.weldaza.fma.model.VisitDetails

/**
 * The appointment shown on the detail screen: either a bookable schedule item, or a visit that is
 * already booked together with the schedule item mapped from it.
 */
sealed class AppointmentState {
    abstract val scheduleItem: ScheduleItem

    data class ScheduleItemAppointment(override val scheduleItem: ScheduleItem) : AppointmentState()

    data class VisitAppointment(
        override val scheduleItem: ScheduleItem,
        val visit: Visit,
        val visitDetails: VisitDetails,
    ) : AppointmentState()
}
