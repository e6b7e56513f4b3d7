/*
 * Renders the picker composables in a hosted ComponentActivity and checks their text, and which
 * callback each tap or swipe reaches, in order, through the shared calls list. Heart colour is
 * checked by reading drawn pixels.
 */
package com.weldaza.fma.feature.location

import action.PickerAction
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.weldaza.fma.AppTestRunner
import com.weldaza.fma.ComponentActivityRegistration
import entity.PickerLocation
import model.LocationItem
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode draws real pixels, which heartHasFavoriteColor needs.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocationPickerTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * The registration rule has to run first, since the compose rule launches a ComponentActivity
     * that must already be registered.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComponentActivityRegistration()).around(compose)

    private val calls = mutableListOf<Any>()
    private val north = PickerLocation("North Studio", "1 Queen St", -36.84, 174.76, isFavorite = true)
    private val south = PickerLocation("South Studio", "9 Great South Rd", -36.90, 174.80, isFavorite = false)
    private val west = PickerLocation("West Studio", "4 Lincoln Rd", -36.86, 174.63, isFavorite = false)

    /**
     * Draws the window to a bitmap and scans each pixel inside the index-th heart (the nodes with
     * an empty content description) for the exact AppColors.favoriteColor value; window bounds
     * work as bitmap coordinates because the decor view spans the window.
     */
    private fun heartHasFavoriteColor(index: Int): Boolean {
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val bounds = compose.onAllNodesWithContentDescription("")[index].fetchSemanticsNode().boundsInWindow
        return (bounds.left.toInt() until bounds.right.toInt()).any { x ->
            (bounds.top.toInt() until bounds.bottom.toInt()).any { y -> bitmap.getPixel(x, y) == 0xFFD32F2F.toInt() }
        }
    }

    @Test
    fun quickPickerRowShowsTheLocationAndRoutesEachTap() {
        compose.setContent {
            Column {
                // The north row records its heart and row taps; the south row keeps its default
                // callbacks, so its taps record nothing.
                LocationQuickPickerListItem(LocationItem(north, false), true, { calls += "heart" }, { calls += "row" })
                LocationQuickPickerListItem(LocationItem(south, false))
            }
        }
        compose.onNodeWithText("North Studio").assertExists()
        compose.onNodeWithText("1 Queen St").assertExists()
        compose.onNodeWithText("Current location").assertExists()
        compose.onAllNodesWithContentDescription("").assertCountEquals(2)
        assertEquals(listOf(true, false), listOf(heartHasFavoriteColor(0), heartHasFavoriteColor(1)))

        // South's tap must reach none of north's callbacks, so only the two north taps are
        // recorded.
        compose.onNodeWithText("9 Great South Rd").performClick()
        compose.onNodeWithText("North Studio").performClick()
        compose.onAllNodesWithContentDescription("")[0].performClick()
        assertEquals(listOf("row", "heart"), calls)
    }

    @Test
    fun mapCardFocusesSelectsAndTogglesFavorite() {
        compose.setContent {
            Column {
                listOf(LocationItem(north, true), LocationItem(south, false)).forEach {
                    LocationPickerMapItem(it, { l, a -> calls += l to a }, { l -> calls += l }, { l, a -> calls += l to a })
                }
            }
        }
        // Nothing changes state, so by LocationPickerMapItem's rules unselected south is focused,
        // selected north is picked, north's heart unfavorites it and south's heart favorites it.
        compose.onNodeWithText("South Studio").performClick()
        compose.onNodeWithText("North Studio").performClick()
        compose.onAllNodesWithContentDescription("")[0].performClick()
        compose.onAllNodesWithContentDescription("")[1].performClick()
        assertEquals(
            listOf(south, north to PickerAction.SELECT, north to PickerAction.UNFAVORITE, south to PickerAction.FAVORITE),
            calls,
        )
    }

    @Test
    fun mapPagerFollowsTheSelectionAndReportsSwipes() {
        val list = mutableStateOf(listOf<LocationItem>())
        val permission = mutableStateOf(false)
        compose.setContent {
            LocationPickerMap(
                list = list,
                locationPermissionState = permission,
                onFocusLocation = { calls += it },
                onMyLocationClick = { calls += "me" },
            )
        }
        // With west selected, the pager is expected to show west, leave north uncomposed and hide
        // Me while permission is false.
        list.value = listOf(LocationItem(north, false), LocationItem(south, false), LocationItem(west, true))
        compose.waitForIdle()
        compose.onNodeWithText("West Studio").assertIsDisplayed()
        compose.onNodeWithText("North Studio").assertDoesNotExist()
        compose.onNodeWithText("Me").assertDoesNotExist()

        // Drops whatever focus reports the list change may have caused, so only the swipe's report
        // is compared.
        calls.clear()
        // A 150 px drag rightwards from the card's left edge, expected to move the pager back one
        // page to south and report south once through onFocusLocation.
        compose.onNodeWithText("West Studio").performTouchInput { swipeRight(centerLeft.x, centerLeft.x + 150f) }
        compose.waitForIdle()
        compose.onNodeWithText("South Studio").assertIsDisplayed()
        assertEquals(listOf<Any>(south), calls)

        // Granting permission is expected to bring up the Me button, whose tap reaches
        // onMyLocationClick.
        permission.value = true
        compose.onNodeWithText("Me").performClick()
        assertEquals(listOf(south, "me"), calls)
    }
}
