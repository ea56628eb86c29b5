/*
 * Hosts the Compose UI edge to edge, themed from the view model's theme and gain/loss colour
 * settings, and holds back the view model's network refresh until after the first frame.
 */
package com.example.fundtracker

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.WindowCompat
import com.example.fundtracker.ui.FundTrackerApp
import com.example.fundtracker.ui.theme.FundTrackerTheme

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same instance survives configuration changes and
     * serves both the UI and the refresh call.
     */
    private val viewModel: FundViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars; status bar icons are light on dark, navigation bar
        // icons dark.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = true
        }
        setContent {
            FundTrackerTheme(
                mode = viewModel.themeMode.value,
                gainLossMode = viewModel.gainLossColorMode.value,
            ) {
                FundTrackerApp(model = viewModel)
            }
        }
        // The network refresh waits until the first frame is drawn: the pre-draw listener fires
        // with that frame, and the posted call runs after it.
        OneShotPreDrawListener.add(window.decorView) {
            window.decorView.post { viewModel.refreshAfterFirstFrame() }
        }
    }
}
