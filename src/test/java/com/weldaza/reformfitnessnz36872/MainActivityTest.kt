/*
 * Launches MainActivity with ExampleScreenshot's intent against the bundled stub data and waits
 * for the load. It then checks the summary and notes, picks a location and reads the activity
 * result.
 */
package com.weldaza.reformfitnessnz36872

import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.weldaza.fma.AppTestRunner
import entity.PickerLocation
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule, since ActivityScenario launches the activity, not the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun showsTheAppointmentAndReturnsThePickedLocation() {
        val scenario = ActivityScenario.launchActivityForResult<MainActivity>(ExampleScreenshot.intent())
        // Loading ends asynchronously, so this polls for up to ten seconds for the success text.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("State: Success").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Staff: Aroha Ngata").assertExists()
        compose.onNodeWithText("Session type: 12").assertExists()
        // LocalDateTime's text leaves out zero seconds.
        compose.onNodeWithText("Start: 2026-12-20T09:30").assertExists()
        compose.onNodeWithText("Bring a towel").assertExists()

        // The first location starts selected, so a tap on it is expected to pick it and finish
        // with the result.
        compose.onNodeWithText("Ponsonby Studio").performClick()

        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        @Suppress("DEPRECATION")
        val picked = scenario.result.resultData.getSerializableExtra("location") as PickerLocation
        assertEquals("Ponsonby Studio", picked.name)
    }
}
