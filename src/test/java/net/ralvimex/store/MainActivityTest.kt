package net.ralvimex.store

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import net.ralvimex.store.service.StoreViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init {
        TestServer.logs.clear() // starts the server
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun `the store screen shows the app and installs it`() {
        val application = shadowOf(compose.activity.application)
        waitFor { compose.onAllNodesWithText("Published: 2.0").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Install").performClick()
        waitFor { application.peekNextStartedActivity() != null }
        val intent = application.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://net.ralvimex.store.fileprovider/apks/term-v2.0.apk", intent.data.toString())
        assertEquals("APK", File(compose.activity.cacheDir, "apks/term-v2.0.apk").readText())
    }
}

/** Starts the app against -Ddist.url and prints the store screen once refreshed: see the README. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class StoreRunner {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val viewModel = ViewModelProvider(compose.activity)[StoreViewModel::class.java]
        waitFor { !viewModel.isRefreshing.value }
        println(compose.onRoot().printToString())
    }
}
