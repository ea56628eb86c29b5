/*
 * Shows an update prompt with scrolling text, and the buttons it offers depend on three flags:
 * force, downloading and inAppInstallEnabled. The caller owns all of this state and passes it in
 * on each composition. The dialog only reports clicks through its three callbacks. The caller must
 * therefore turn downloading on and off itself for the progress bar and the disabled button to
 * follow.
 */
package com.example.fundtracker.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * Offers a found update. The main button downloads and installs it (with in-app install off the
 * model opens the download page instead, so the extra 下载页 button shows only when it is on);
 * 稍后 puts it off. A forced update offers no 稍后, and back or an outside tap do nothing.
 */
@Composable
fun AppUpdateDialog(
    versionName: String,
    title: String,
    notes: String,
    force: Boolean,
    downloading: Boolean,
    inAppInstallEnabled: Boolean,
    onDownloadAndInstall: () -> Unit,
    onOpenDownloadPage: () -> Unit,
    onDismiss: () -> Unit
) {
    // Dismiss requests are filtered here as well as in the properties. With force set, onDismiss
    // is never called at all, because the 稍后 button is hidden too.
    AlertDialog(
        onDismissRequest = { if (!force) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = !force, dismissOnClickOutside = !force),
        title = { Text(title) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text("版本 $versionName", fontWeight = FontWeight.Bold)
                // Blank notes, including whitespace only, add neither the spacer nor the text.
                if (notes.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(notes, style = MaterialTheme.typography.bodyMedium)
                }
                // The bar is indeterminate: it shows activity, not progress, for as long as the
                // caller keeps downloading true.
                if (downloading) {
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = {
            Button(onClick = onDownloadAndInstall, enabled = !downloading) {
                // While downloading, the button is disabled and its label changes, so repeated
                // taps do not reach onDownloadAndInstall.
                Text(if (downloading) "下载中…" else "立即更新")
            }
        },
        dismissButton = {
            Row {
                if (inAppInstallEnabled) {
                    TextButton(onClick = onOpenDownloadPage, content = downloadPageLabel)
                }
                // With force on and in-app install off, this Row is empty and the main button is
                // the only action left.
                if (!force) {
                    TextButton(onClick = onDismiss, content = laterLabel)
                }
            }
        }
    )
}
