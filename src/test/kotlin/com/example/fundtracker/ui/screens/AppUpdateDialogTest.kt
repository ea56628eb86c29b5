package com.example.fundtracker.ui.screens

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.fundtracker.FreshAndroidViewModelFactory
import com.example.fundtracker.StandInsRule
import com.example.fundtracker.app
import com.example.fundtracker.awaitUntil
import com.example.fundtracker.newViewModel
import com.example.fundtracker.standInData
import com.example.fundtracker.ui.ComposeHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J21: the update dialog as FundTrackerApp shows it downloads and installs; a forced update can't be put off. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateDialogTest {
    @get:Rule(order = 0)
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(FreshAndroidViewModelFactory()).around(ComposeHostActivity())

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun downloadsTheUpdateAndAForcedOneStays() {
        val model = newViewModel()
        model.checkAppUpdate(true)
        awaitUntil { model.showUpdateDialog.value }
        compose.setContent {
            val availableUpdate = model.availableUpdate.value
            if (model.showUpdateDialog.value && availableUpdate != null) {
                AppUpdateDialog(
                    availableUpdate.versionName,
                    availableUpdate.title,
                    availableUpdate.notes,
                    availableUpdate.force,
                    model.updateDownloading.value,
                    model.updateInAppInstallEnabled.value,
                    model::downloadAndInstallUpdate,
                    model::openUpdateDownloadPage,
                    model::dismissUpdateDialog
                )
            }
        }
        compose.onNodeWithText("版本 ${standInData.getAsJsonObject("update")["versionName"].asString}").assertExists()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("立即更新").performClick()
        awaitUntil { !model.updateDownloading.value }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)

        model.availableUpdate.value = model.availableUpdate.value!!.copy(force = true)
        compose.onNodeWithText("稍后").assertDoesNotExist()
        compose.runOnIdle { ShadowDialog.getLatestDialog().onBackPressed() }
        compose.runOnIdle { assertTrue(model.showUpdateDialog.value) }

        model.availableUpdate.value = model.availableUpdate.value!!.copy(force = false)
        compose.onNodeWithText("稍后").performClick()
        compose.runOnIdle { assertFalse(model.showUpdateDialog.value) }
    }
}
