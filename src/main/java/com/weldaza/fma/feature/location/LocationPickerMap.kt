/*
 * Shows a Google map with a pin at latLong, one marker per LocationItem, and a horizontal pager of
 * item cards along the bottom. Focus moves both ways: tapping a marker, or letting the pager
 * settle on a page, calls onFocusLocation with that item's location, and a new list scrolls the
 * pager to the item flagged isSelected. When focusedLatLong changes, the first change after each
 * new latLong frames both points around latLong; later changes pan only when the point falls
 * outside the strip of map not covered by the pager and handle. That check reads pixel sizes
 * stored by onGloballyPositioned, so it relies on a layout pass having run first.
 */
package com.weldaza.fma.feature.location

import android.content.res.Resources
import android.graphics.Point

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.weldaza.reformfitnessnz36872.R
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState

import action.PickerAction
import entity.PickerLocation
import logging.Logger
import model.LocationItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The default latLong of (0.0, 0.0) turns off the framing step below, which needs both coordinates
 * to be nonzero.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LocationPickerMap(
    modifier: Modifier = Modifier,
    list: State<List<LocationItem>> = mutableStateOf(listOf()),
    latLong: State<LatLng> = mutableStateOf(LatLng(0.0, 0.0)),
    focusedLatLong: State<LatLng> = mutableStateOf(LatLng(0.0, 0.0)),
    handleHeight: Dp = 56.dp,
    locationPermissionState: MutableState<Boolean> = mutableStateOf(false),
    onFocusLocation: (PickerLocation) -> Unit = {},
    onFavoriteClick: (PickerLocation, PickerAction) -> Unit = { _, _ -> },
    onItemClick: (PickerLocation, PickerAction) -> Unit = { _, _ -> },
    onMyLocationClick: () -> Unit = {},
) {
    // Pixel sizes stay 0 until the first layout pass writes them, and the focus effect reads them
    // to find the visible map area.
    val mapWidth = remember { mutableStateOf(0) }
    val mapHeight = remember { mutableStateOf(0) }
    // Written in two places: an estimate from the map's own size and the pager's measured height.
    val pagerHeight = remember { mutableStateOf(0) }
    // Converted to pixels with the current density so it can be subtracted from the screen
    // coordinates used by the projection.
    val handleHeightPx = LocalDensity.current.run { handleHeight.toPx().toInt() }

    val coroutineScope = rememberCoroutineScope()

    val context = LocalContext.current

    // The Saver keeps the camera across configuration changes, so the initial zoom-13 view of
    // latLong is used only when the state is first created.
    val cameraPositionState: CameraPositionState = rememberSaveable(
        saver = CameraPositionState.Saver,
    ) {
       CameraPositionState().apply {
           position = CameraPosition.fromLatLngZoom(
               latLong.value,
               13f,
           )
       }
    }
    // The page count lambda reads list.value, so the pager follows the current list size.
    val pagerState = rememberPagerState { list.value.size }
    // Keyed on latLong.value, so a new central location resets this to true and the next focus
    // change frames both points again.
    val updateCentralLocation = remember(latLong.value) { mutableStateOf(true) }

    // Restarts on each new focusedLatLong, cancelling any run still in progress.
    LaunchedEffect(focusedLatLong.value) {
        // The projection is null until the map has loaded, and then this focus value is ignored.
        val projection = cameraPositionState.projection ?: return@LaunchedEffect

        if (updateCentralLocation.value) {
            // Cleared before animating, so only the first focus after each latLong change gets the
            // framing update.
            updateCentralLocation.value = false
            with(latLong.value) {
                // Skips when either coordinate is exactly 0.0; for example, (0.0, 174.7) is not
                // framed.
                if (this.latitude != 0.0 && this.longitude != 0.0) {
                    animateCameraUpdate(
                        coroutineScope,
                        cameraPositionState,
                        buildBoundsUpdate(this, focusedLatLong.value),
                    )
                }
            }
        } else {
            // The top-right pixel of the map, converted to a coordinate.
            val topRight = projection.fromScreenLocation(
                Point(mapWidth.value, 0),
            )
            // The bottom-left corner is raised above the pager and handle; with mapHeight 2000,
            // pagerHeight 600 and handleHeightPx 147 it is at y = 1253.
            val bottomLeft = projection.fromScreenLocation(
                Point(0, mapHeight.value - pagerHeight.value - handleHeightPx),
            )

            val latLngBounds = LatLngBounds.Builder()
                .include(topRight)
                .include(bottomLeft)
                .build()

            // Pans only when the focused point is hidden, so swiping between items that are
            // already on screen leaves the camera still.
            if (!latLngBounds.contains(focusedLatLong.value)) {
                goToLocation(coroutineScope, cameraPositionState, focusedLatLong.value)
            }
        }
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        GoogleMap(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned { coordinates ->
                    mapHeight.value = coordinates.size.height
                    mapWidth.value = coordinates.size.width
                    // Estimate until the pager reports its own height; for a 1080 × 2000 map it
                    // gives (2000 − 1080) / 2 = 460.
                    pagerHeight.value = (mapHeight.value - mapWidth.value) / 2
                },
            cameraPositionState = cameraPositionState,
            properties = MapProperties(
                isMyLocationEnabled = locationPermissionState.value,
                mapStyleOptions = MapStyleOptions.loadRawResourceStyle(context, R.raw.map_styles),
            ),
            uiSettings = MapUiSettings(
                compassEnabled = false,
                mapToolbarEnabled = false,
                myLocationButtonEnabled = false,
                zoomControlsEnabled = false,
            ),
        ) {
            // The central pin has no click handler, so tapping it does not change focus.
            Marker(
                state = MarkerState(latLong.value),
                icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_google_maps_pin),
            )

            // Each item gets a marker whose icon follows isSelected and updates when the list is
            // replaced.
            list.value.forEach {
                Marker(
                    state = MarkerState(LatLng(it.location.latitude, it.location.longitude)),
                    icon = if (it.isSelected) {
                        BitmapDescriptorFactory.fromResource(R.drawable.ic_google_maps_selected_marker)
                    } else {
                        BitmapDescriptorFactory.fromResource(R.drawable.ic_google_maps_unselected_marker)
                    },
                    onClick = { _ ->
                        onFocusLocation.invoke(it.location)
                        true
                    },
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize(),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The bottom padding of handleHeight + 8.dp keeps the pager above the handle, matching
            // the handleHeightPx subtracted in the visible-area check.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = handleHeight + 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Shown only with location permission, the same condition that enables the blue
                // dot; the map's built-in location button is turned off in favour of this one.
                if (locationPermissionState.value) {
                    Box(
                        modifier = Modifier
                            .padding(16.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Button(
                                onClick = { onMyLocationClick.invoke() },
                                modifier = Modifier.size(48.dp),
                                shape = RoundedCornerShape(5.dp),
                                colors = ButtonDefaults.buttonColors(
                                    backgroundColor = MaterialTheme.colors.surface,
                                    contentColor = MaterialTheme.colors.onSurface,
                                ),
                                contentPadding = PaddingValues(8.dp),
                            ) {
                                Text(stringResource(R.string.my_location), fontSize = 11.sp, maxLines = 1)
                            }
                        }
                    }
                }
                // The 32.dp side padding leaves neighbouring cards partly visible on each side of
                // the current page.
                HorizontalPager(
                    modifier = Modifier
                        .onGloballyPositioned { coordinates ->
                            pagerHeight.value = coordinates.size.height
                        },
                    state = pagerState,
                    contentPadding = PaddingValues(
                        start = 32.dp,
                        end = 32.dp,
                    ),
                    pageSpacing = 8.dp,
                ) { i ->
                    LocationPickerMapItem(
                        item = list.value[i],
                        onItemClick = onItemClick,
                        onFocusLocation = onFocusLocation,
                        onFavoriteClick = onFavoriteClick,
                    )
                }
            }
        }
    }

    LaunchedEffect(list.value) {
        if (list.value.isNotEmpty()) {
            // Looks up the first item flagged isSelected.
            val currentIndex = list.value.indexOfFirst { it.isSelected }
            if (pagerState.currentPage != currentIndex) {
                pagerState.animateScrollToPage(currentIndex)
            }
        }
    }

    // snapshotFlow also emits its first value at once, so a non-empty list reports the current
    // page's location as soon as this starts.
    LaunchedEffect(pagerState) {
        // Emits when the page index or the scrolling state changes. It reports a location only once
        // scrolling has stopped and the list is not empty.
        snapshotFlow { pagerState.currentPage to pagerState.isScrollInProgress }
            .collect { (page, isScrolling) ->
                if (list.value.isNotEmpty() && !isScrolling) {
                    // Reports the page even if it did not change, so each settled scroll sends a
                    // focus event.
                    onFocusLocation.invoke(list.value[page].location)
                }
            }
    }
}

/**
 * Starts the animation in the scope passed in, here the composable's remembered scope. A restart
 * of the focus effect therefore does not cancel an animation already running, and the call returns
 * without waiting for the 500 ms to finish.
 */
private fun animateCameraUpdate(
    scope: CoroutineScope,
    cameraPositionState: CameraPositionState,
    cameraUpdate: CameraUpdate,
) {
    scope.launch {
        cameraPositionState.animate(
            update = cameraUpdate,
            durationMs = 500,
        )
    }
}

/**
 * Builds bounds centred on latLng that still contain latLng2, with 100 dp of padding converted to
 * pixels using the system display density.
 */
private fun buildBoundsUpdate(latLng: LatLng, latLng2: LatLng): CameraUpdate {
    Logger.d(
        "LATLNG: ${latLng.latitude}, ${latLng.longitude} | " +
            "${latLng2.latitude}, ${latLng2.longitude}",
    )
    // Mirror latLng2 across latLng so that latLng stays in the middle of the bounds.
    val latLng3 =
        LatLng(
            latLng.latitude + (latLng.latitude - latLng2.latitude),
            latLng.longitude + (latLng.longitude - latLng2.longitude),
        )

    val bounds: LatLngBounds = LatLngBounds.Builder()
        .include(latLng3)
        .include(latLng2)
        .build()

    return CameraUpdateFactory.newLatLngBounds(
        bounds,
        (100 * Resources.getSystem().displayMetrics.density).toInt(),
    )
}

/**
 * Centres on the point and resets the zoom to zoomLevel (13 by default), discarding any zoom the
 * user had set.
 */
private fun goToLocation(
    scope: CoroutineScope,
    cameraPositionState: CameraPositionState,
    latLong: LatLng,
    zoomLevel: Float = 13f,
) {
    scope.launch {
        val update = CameraUpdateFactory.newCameraPosition(
            CameraPosition.fromLatLngZoom(
                latLong,
                zoomLevel,
            ),
        )

        cameraPositionState.animate(
            update = update,
            durationMs = 500,
        )
    }
}
