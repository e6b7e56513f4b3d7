/*
 * Loads one appointment for a detail screen, starting from a schedule item or from a site id and
 * visit id read from the saved state. The init block posts Loading and fetches gym and site
 * settings. It then fetches session times and session length for the schedule item, or hands off
 * to loadAppointmentByVisit, which fetches the visit, its staff and its session length. Results go
 * out through LiveData and a Compose notes state. A mediator rebuilds the available start times
 * whenever the appointment or the possible start times change.
 */
package com.weldaza.fma.feature.book.presentation.viewmodel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import api.StudioApi
import appointment.AppointmentState
import com.weldaza.fma.core.functional.SingleLiveEvent
import com.weldaza.fma.feature.book.domain.interactor.CancelAppointment
import com.weldaza.fma.feature.book.domain.interactor.GetActiveSessionTimes
import com.weldaza.fma.feature.book.domain.interactor.GetAppointment
import com.weldaza.fma.feature.book.domain.interactor.GetSessionLength
import com.weldaza.fma.feature.familyaccounts.domain.interactor.BookAppointment
import com.weldaza.fma.feature.location.domain.interactor.GetSiteSettings
import com.weldaza.fma.feature.navigation.domain.interactor.GetSubscriberClientHasRequiredInfo
import com.weldaza.fma.feature.profile.domain.interactor.GetGymSettings
import com.weldaza.fma.feature.profile.domain.interactor.GetUserLoginStatus
import com.weldaza.fma.feature.staff.domain.interactor.GetStaff
import com.weldaza.fma.model.ScheduleItem
import datetime.toDate
import datetime.toPlainTime
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import mapper.mapScheduleItem
import mapper.mapVisit
import mapper.mapVisitDetails
import net.time4j.PlainTime
import request.SessionLengthRequest
import request.SessionTimesRequest
import staff.StaffRequest
import timber.log.Timber
import viewstate.ViewState
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date

/**
 * Arguments come from the saved state; the interactors are passed in, and factory builds them from
 * one StudioApi.
 */
class AppointmentDetailViewModel(
    savedStateHandle: SavedStateHandle,
    private val getActiveSessionTimes: GetActiveSessionTimes,
    private val bookAppointment: BookAppointment,
    private val cancelAppointment: CancelAppointment,
    private val getStaff: GetStaff,
    private val getGymSettings: GetGymSettings,
    private val getSiteSettings: GetSiteSettings,
    private val getSessionLength: GetSessionLength,
    private val getAppointment: GetAppointment,
    private val getUserLoginStatus: GetUserLoginStatus,
    private val getSubscriberClientHasRequiredInfo: GetSubscriberClientHasRequiredInfo,
) : ViewModel() {

    /**
     * A missing visit id or site id reads as 0, which the init block treats as absent.
     */
    private val visitId: Long = savedStateHandle.get<Long>("appointmentVisitId") ?: 0
    private val siteId: Long = savedStateHandle.get<Long>("siteId") ?: 0
    /**
     * When present, this chooses the schedule-item path and the id-based lookup is skipped.
     */
    private val scheduleItem: ScheduleItem? = savedStateHandle.get<ScheduleItem>("scheduleItem")

    /**
     * Set from the session length fetched on either path; stays 0 until then.
     */
    private var sessionLengthMinutes: Int = 0

    private val stateEvent = SingleLiveEvent<ViewState>()
    val state: LiveData<ViewState> = stateEvent

    private val appointmentData = MutableLiveData<AppointmentState>()
    val appointmentDataLive: LiveData<AppointmentState> = appointmentData

    private val bookingEnabledData = MutableLiveData(false)
    val bookingEnabled: LiveData<Boolean> = bookingEnabledData

    private val siteFlagData = MutableLiveData(false)
    val siteFlag: LiveData<Boolean> = siteFlagData

    private val startTimeData = MutableLiveData<LocalDateTime>()
    val startTime: LiveData<LocalDateTime> = startTimeData

    /**
     * Holds times of day only; validateStartTimes gives them the date of the appointment's start.
     */
    private val possibleStartTimesData = MutableLiveData<List<PlainTime>>()

    /**
     * Null unless the state is a VisitAppointment whose visit has a start; that instant is shown
     * in the device's default time zone.
     */
    val visitStartTime = appointmentDataLive.map { appointmentData ->
        (appointmentData as? AppointmentState.VisitAppointment)?.visit?.startDateTime?.let {
            LocalDateTime.ofInstant(it.toInstant(), ZoneId.systemDefault())
        }
    }

    /**
     * Rebuilt by the two sources added in init.
     */
    private val availableStartTimes = MediatorLiveData<List<LocalDateTime>>()

    /**
     * Compose state, filled from the visit's notes when the appointment is loaded by visit.
     */
    val notes: MutableState<String> = mutableStateOf("")

    init {
        // These locals keep the latest value from each source, so either source can recompute with
        // the other's last value, whichever arrives first.
        var scheduleItemStartTime: LocalDateTime? = null
        var possibleStartTimes: List<PlainTime>? = null

        availableStartTimes.addSource(appointmentDataLive) {
            scheduleItemStartTime = it.scheduleItem.localStartDateTime
            validateStartTimes(scheduleItemStartTime, possibleStartTimes)
        }

        availableStartTimes.addSource(possibleStartTimesData) {
            possibleStartTimes = it
            validateStartTimes(scheduleItemStartTime, possibleStartTimes)
        }

        // Any exception thrown in this coroutine, including from the settings calls, is posted as
        // an Error state.
        viewModelScope.launch(CoroutineExceptionHandler { _, e -> stateEvent.postValue(ViewState.Error(e)) }) {
            stateEvent.postValue(ViewState.Loading)

            // The settings are fetched one after the other before the appointment, so a failure
            // here stops the rest of the load.
            getGymSettings.execute().apply {
                siteFlagData.postValue(isEnabled)
            }

            getSiteSettings.execute().apply {
                bookingEnabledData.postValue(isBookingEnabled)
            }

            scheduleItem?.let { item ->
                val sessionTypeId = item.sessionType?.id.toString()
                // A missing start or bookable end falls back to the current time.
                val startDate = item.localStartDateTime?.toDate() ?: Date()
                val endDate = item.localBookableEndDateTime?.toDate() ?: Date()

                val times = getActiveSessionTimes.execute(
                    SessionTimesRequest(
                        sessionTypeId,
                        startDate,
                        endDate
                    )
                )

                // Only the time of day of each active session time is kept.
                possibleStartTimesData.postValue(times.map { it.dateTime.toPlainTime() })

                val length = getSessionLength.execute(
                    SessionLengthRequest(
                        sessionTypeId,
                        item.staff?.id.toString()
                    )
                )

                sessionLengthMinutes = length.toInt()
                // Posted after the possible start times, but the mediator gives the same result in
                // either order.
                appointmentData.postValue(AppointmentState.ScheduleItemAppointment(item))
            } ?: run {
                // Without a schedule item the appointment is loaded from its visit
                if (siteId != 0L && visitId != 0L) {
                    // That method posts its own Loading and then Success or Error from a separate
                    // coroutine, so the return skips the Success below.
                    loadAppointmentByVisit(siteId, visitId)
                    return@launch
                }
            }

            // Also reached when there is no schedule item and either id is 0, which leaves the
            // appointment data unset.
            stateEvent.postValue(ViewState.Success)
        }
    }

    // Combines the schedule item's start date with the possible start times once both are known
    private fun validateStartTimes(
        scheduleItemStartTime: LocalDateTime?,
        possibleStartTimes: List<PlainTime>?
    ) {
        // Until both values are known this gives an empty list. It assigns through value rather
        // than postValue because LiveData source callbacks run on the main thread.
        availableStartTimes.value = scheduleItemStartTime?.let { startTime ->
            possibleStartTimes?.let {
                combineWithStartTimes(
                    startTime,
                    it
                )
            }
        } ?: emptyList()
    }

    /**
     * Fetches the visit by id, then its staff and session length, and maps them into a
     * VisitAppointment. It then sets notes and posts the data and Success. Any failure other than
     * the staff lookup posts Error instead.
     */
    private fun loadAppointmentByVisit(siteId: Long, visitId: Long) {
        stateEvent.postValue(ViewState.Loading)
        viewModelScope.launch {
            try {
                val response = getAppointment.execute(visitId)

                // A staff failure is only logged, and the mappers then receive null staff.
                val staff = try {
                    getStaff.execute(StaffRequest(response.Staff.id, siteId.toString()))
                } catch (e: Exception) {
                    Timber.tag("AppointmentDetailViewModel")
                        .e(e, "fetchAppointmentByVisit: Failed to fetch staff")
                    null
                }

                val length = getSessionLength.execute(
                    SessionLengthRequest(
                        response.AppointmentTypeID.toString(),
                        response.Staff.id.toString()
                    )
                )

                sessionLengthMinutes = length.toInt()
                val visitState = AppointmentState.VisitAppointment(
                    mapScheduleItem(response, staff),
                    mapVisit(response, staff),
                    mapVisitDetails(response)
                )
                // Notes from the visit replace whatever the screen already holds in notes.
                notes.value = response.Notes
                appointmentData.postValue(visitState)
                stateEvent.postValue(ViewState.Success)
            } catch (e: Exception) {
                stateEvent.postValue(ViewState.Error(e))
            }
        }
    }

    /**
     * Keeps the date, seconds and nanoseconds of time and replaces only the hour and minute. For
     * example, a start of 09:15:30 combined with a plain time of 14:00 gives 14:00:30 on the same
     * day.
     */
    private fun combineWithStartTimes(
        time: LocalDateTime,
        list: List<PlainTime>
    ): List<LocalDateTime> {
        return list.map { plainTime -> time.withHour(plainTime.hour).withMinute(plainTime.minute) }
    }

    companion object {
        /** Builds the ViewModel with the launching arguments and the interactors over [api]. */
        fun factory(api: StudioApi) = viewModelFactory {
            // createSavedStateHandle supplies the arguments read at the top of the class; only
            // some interactors are built with the api.
            initializer {
                AppointmentDetailViewModel(
                    createSavedStateHandle(),
                    GetActiveSessionTimes(api),
                    BookAppointment(),
                    CancelAppointment(),
                    GetStaff(api),
                    GetGymSettings(api),
                    GetSiteSettings(api),
                    GetSessionLength(api),
                    GetAppointment(api),
                    GetUserLoginStatus(),
                    GetSubscriberClientHasRequiredInfo(),
                )
            }
        }
    }
}
