/*
 * Checks the appointment detail view model against an in-memory StudioServerStub. load builds the
 * view model with navigation arguments and drains the main looper. Each test then reads its
 * LiveData, starting either from a ScheduleItem or from a site and visit id. Records missing from
 * the stub data drive the partial and failing cases.
 */
package com.weldaza.fma.feature.book.presentation.viewmodel

import android.os.Looper.getMainLooper
import androidx.activity.ComponentActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.DEFAULT_ARGS_KEY
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.MutableCreationExtras
import appointment.AppointmentState
import com.weldaza.fma.AppTestRunner
import com.weldaza.fma.model.ScheduleItem
import com.weldaza.fma.model.SessionType
import com.weldaza.fma.model.Staff
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StudioServerStub
import viewstate.ViewState
import java.time.LocalDateTime

@RunWith(AppTestRunner::class)
class AppointmentDetailViewModelTest {
    /**
     * Staff 3 is at site 5; session type 9 has length 45, or 40 for staff 3; visit 71 names staff
     * 4, who is absent.
     */
    private val server = StudioServerStub(
        """{"gymSettings": {"isEnabled": true}, "siteSettings": {"isBookingEnabled": false},
        "staff": [{"id": 3, "siteId": "5", "name": "Mere"}],
        "sessionTypes": [{"id": 9, "length": 45, "staffLengths": {"3": 40}}],
        "sessionTimes": [{"sessionTypeId": 9, "dateTime": "2027-01-04T08:00:00"}],
        "appointments": [
          {"visitId": 70, "staffId": 3, "appointmentTypeId": 9, "start": "2027-01-04T08:00:00",
           "end": "2027-01-04T08:40:00", "notes": "Left knee"},
          {"visitId": 71, "staffId": 4, "appointmentTypeId": 9, "start": "2027-01-05T10:00:00",
           "end": "2027-01-05T10:45:00", "notes": ""}]}""",
    )

    private fun load(vararg args: Pair<String, Any>) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().let { owner ->
            val extras = MutableCreationExtras(owner.defaultViewModelCreationExtras)
            // The bundle under DEFAULT_ARGS_KEY is what createSavedStateHandle reads as default
            // arguments, the slot an activity fills with its intent extras.
            extras[DEFAULT_ARGS_KEY] = bundleOf(*args)
            val factory = AppointmentDetailViewModel.factory(server)
            ViewModelProvider.create(owner.viewModelStore, factory, extras)[AppointmentDetailViewModel::class]
        }.also { vm ->
            vm.visitStartTime.observeForever {}
            // Runs the tasks queued on the main looper, so that work posted there, such as a
            // coroutine resumed after a stub call yields, is done before the assertions.
            shadowOf(getMainLooper()).idle()
        }

    @Test
    fun scheduleItemLoadsSettingsAndTheItem() {
        val item = ScheduleItem(
            SessionType(9),
            Staff(3, "Mere"),
            LocalDateTime.of(2027, 1, 4, 7, 0),
            LocalDateTime.of(2027, 1, 4, 12, 0),
        )
        val vm = load("scheduleItem" to item)

        assertEquals(AppointmentState.ScheduleItemAppointment(item), vm.appointmentDataLive.value)
        // The data sets gymSettings.isEnabled to true and siteSettings.isBookingEnabled to false,
        // and these expect the two flags to follow them.
        assertEquals(true, vm.siteFlag.value)
        assertEquals(false, vm.bookingEnabled.value)
        assertEquals(ViewState.Success, vm.state.value)
    }

    @Test
    fun visitLoadsTheMappedAppointment() {
        // The stub matches a staff member's site as a string, so finding staff 3 here needs the
        // Long siteId turned into "5".
        val vm = load("siteId" to 5L, "appointmentVisitId" to 70L)

        val visit = vm.appointmentDataLive.value as AppointmentState.VisitAppointment
        assertEquals(SessionType(9), visit.scheduleItem.sessionType)
        assertEquals(Staff(3, "Mere"), visit.scheduleItem.staff)
        assertEquals(70L, visit.visit.id)
        assertEquals(LocalDateTime.of(2027, 1, 4, 8, 0), vm.visitStartTime.value)
        assertEquals("Left knee", vm.notes.value)
        assertEquals(ViewState.Success, vm.state.value)
    }

    @Test
    fun visitWithUnknownStaffLoadsWithoutStaff() {
        // Staff 4 is absent, so the stub's staff call throws; this expects the load to succeed
        // anyway, with null staff.
        val vm = load("siteId" to 5L, "appointmentVisitId" to 71L)

        assertNull(vm.appointmentDataLive.value!!.scheduleItem.staff)
        assertEquals(ViewState.Success, vm.state.value)
    }

    @Test
    fun failedRequestsEndInError() {
        // Visit 99 is absent, so the stub's appointment call throws.
        val vm = load("siteId" to 5L, "appointmentVisitId" to 99L)

        assertTrue(vm.state.value is ViewState.Error)
        assertNull(vm.appointmentDataLive.value)

        // Session type 8 is absent; of the stub's calls only sessionLength throws for an unknown
        // type, so this expects that call's failure to end in Error.
        val unknownType = ScheduleItem(SessionType(8), Staff(3, "Mere"), LocalDateTime.of(2027, 1, 4, 7, 0), null)
        assertTrue(load("scheduleItem" to unknownType).state.value is ViewState.Error)
    }
}
