/*
 * Registers ComponentActivity with Robolectric's shadow package manager before each test, so a
 * compose rule that launches it finds a declared activity.
 */
package com.example.fundtracker.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * aapt merges no library manifests, so the plain ComponentActivity that hosts a composable under
 * test is not declared: register it before the compose rule launches it.
 */
class ComposeHostActivityRule : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // addActivityIfNotPresent leaves an existing entry alone, so running this before every
        // test adds nothing twice.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}
