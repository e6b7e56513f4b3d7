/*
 * Runs the appointment detail view model and the location picker map on one Compose screen.
 * onCreate turns the view model's LiveData into Compose state, builds the picker's list, focus and
 * permission state from the intent, and then lays out a text summary and notes field above the
 * map. Map callbacks rewrite that picker state in place.
 */
package com.weldaza.reformfitnessnz36872

import action.PickerAction
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LiveData
import com.google.android.gms.maps.model.LatLng
import com.weldaza.fma.feature.book.presentation.viewmodel.AppointmentDetailViewModel
import com.weldaza.fma.feature.location.LocationPickerMap
import entity.PickerLocation
import model.LocationItem
import stubs.StudioServerStub
import timber.log.Timber

/**
 * Shows an appointment (from the `scheduleItem` extra, or `siteId` and `appointmentVisitId`) above
 * the location picker for the `locations` extra around `latitude` / `longitude`. Picking a location
 * returns it as the result under `location`.
 */
class MainActivity : ComponentActivity() {
    /**
     * Created lazily and kept across configuration changes; ComponentActivity's default creation
     * extras pass the intent's extras under DEFAULT_ARGS_KEY, the same slot the view model test
     * fills by hand.
     */
    private val viewModel: AppointmentDetailViewModel by viewModels {
        AppointmentDetailViewModel.factory(StudioServerStub.bundled())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Timber drops logs until a tree is planted; this one writes them to the device log.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
        // Each of these starts as null and is observed with this activity as owner, so the summary
        // shows blanks until values arrive.
        val state = viewModel.state.asState()
        val appointment = viewModel.appointmentDataLive.asState()
        val visitStartTime = viewModel.visitStartTime.asState()
        val bookingEnabled = viewModel.bookingEnabled.asState()

        // A missing extra, or one of another type, gives an empty list; the element type is not
        // checked.
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        val locations = intent.getSerializableExtra("locations") as? ArrayList<PickerLocation> ?: arrayListOf()
        // Only the first location starts selected, matching the initial focus.
        val list = mutableStateOf(locations.mapIndexed { i, location -> LocationItem(location, i == 0) })
        val center = LatLng(intent.getDoubleExtra("latitude", 0.0), intent.getDoubleExtra("longitude", 0.0))
        val latLong = mutableStateOf(center)
        // Focus opens on the first location, or on the centre if there is none.
        val focused = mutableStateOf(locations.firstOrNull()?.let { LatLng(it.latitude, it.longitude) } ?: center)
        val permission = mutableStateOf(
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED,
        )

        setContent {
            MaterialTheme {
                Surface {
                    Column(Modifier.fillMaxSize()) {
                        Column(Modifier.padding(8.dp)) {
                            val item = appointment.value?.scheduleItem
                            // A data object's toString is its name, so a finished load reads
                            // State: Success, which MainActivityTest waits for.
                            Text("State: ${state.value ?: ""}")
                            Text("Session type: ${item?.sessionType?.id ?: ""}")
                            Text("Staff: ${item?.staff?.name ?: ""}")
                            // Prefers the view model's visit start and falls back to the schedule
                            // item's start.
                            Text("Start: ${visitStartTime.value ?: item?.localStartDateTime ?: ""}")
                            Text("Booking enabled: ${bookingEnabled.value ?: ""}")
                            TextField(
                                value = viewModel.notes.value,
                                onValueChange = { viewModel.notes.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Notes") },
                            )
                        }
                        // Focusing selects only the location equal in every field to the one given
                        // and moves focus there. A favorite toggle swaps in a copy with the new
                        // flag, so the list, and any location later picked from it, carries that
                        // flag. Any pick, whatever its action, is returned under location with
                        // RESULT_OK before the activity finishes. The my-location button refocuses
                        // on the intent's centre.
                        LocationPickerMap(
                            modifier = Modifier.weight(1f),
                            list = list,
                            latLong = latLong,
                            focusedLatLong = focused,
                            locationPermissionState = permission,
                            onFocusLocation = { location ->
                                list.value = list.value.map { it.copy(isSelected = it.location == location) }
                                focused.value = LatLng(location.latitude, location.longitude)
                            },
                            onFavoriteClick = { location, action ->
                                val favorite = location.copy(isFavorite = action == PickerAction.FAVORITE)
                                list.value = list.value.map { if (it.location == location) it.copy(location = favorite) else it }
                            },
                            onItemClick = { location, _ ->
                                setResult(RESULT_OK, Intent().putExtra("location", location))
                                finish()
                            },
                            onMyLocationClick = { focused.value = center },
                        )
                    }
                }
            }
        }
    }

    /**
     * Copies each LiveData value into a null-started Compose state while this activity is active;
     * LiveData hands its latest value to each new observer, so a recreated activity shows current
     * values again.
     */
    private fun <T> LiveData<T>.asState() = mutableStateOf<T?>(null).also { state ->
        observe(this@MainActivity) { state.value = it }
    }
}
