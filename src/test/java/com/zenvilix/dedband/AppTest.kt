package com.zenvilix.dedband

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private lateinit var app: App

    @Before
    fun setUp() {
        app = TestHost.start()
    }

    @Test
    fun launchOpensTheLogWithTheAccountDialog() {
        val views = TestHost.views(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertEquals("v1.0.0.32", views.versionText.text.toString())
        assertEquals(View.GONE, views.menuOverlay.visibility)
        TestHost.waitFor { views.emptyState.visibility == View.VISIBLE }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
