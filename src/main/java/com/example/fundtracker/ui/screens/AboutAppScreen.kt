/*
 * Builds the about screen and its reward dialog. The screen is one lazy column: a header with the
 * app name and version, a description item, and a card whose click opens the reward dialog. Each
 * dialog's visibility is kept in local remembered state. The dialog shows a QR image whose pointer
 * handler gets the save-dialog state. Confirming copies the image into the shared pictures
 * collection through MediaStore and reports the result through the view model's message call.
 */
package com.example.fundtracker.ui.screens

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavController
import com.example.fundtracker.FundViewModel
import com.example.fundtracker.R
import com.example.fundtracker.ui.theme.FundTrackerColors

/** 关于应用 (route about_app, opened from Settings): name, version, what the app is, and the reward QR code. */
@Composable
fun AboutAppScreen(
    navController: NavController,
    model: FundViewModel,
    innerPadding: PaddingValues
) {
    // Plain remember is lost when the activity is recreated, so the dialog does not reopen after
    // that.
    var showRewardDialog by remember { mutableStateOf(false) }
    // The caller's innerPadding comes before fillMaxSize, so the list stays clear of surrounding
    // bars and still fills the remaining space.
    LazyColumn(
        modifier = Modifier.padding(innerPadding).fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold))
                Text("版本 ${model.currentAppVersion()}", color = FundTrackerColors.TextSecondary)
            }
        }
        item(content = appDescriptionText)
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                ListItem(
                    headlineContent = { Text("打赏作者") },
                    supportingContent = { Text("支付宝扫码打赏", color = FundTrackerColors.TextSecondary) },
                    modifier = Modifier.clickable { showRewardDialog = true }
                )
            }
        }
    }
    // The dialog is composed only while the flag is true; its dismiss callback clears the flag,
    // and the next recomposition removes it.
    if (showRewardDialog) {
        RewardAuthorDialog(model) { showRewardDialog = false }
    }
}

/** The reward QR code; a long press on it asks whether to save it to the album. */
@Composable
private fun RewardAuthorDialog(model: FundViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The holder itself, not its current value, is passed to the gesture handler below, so that
    // handler works on live state.
    val showSaveDialog = remember { mutableStateOf(false) }
    if (showSaveDialog.value) {
        // This confirm dialog appears alongside the QR dialog rather than replacing it. Confirming
        // closes it first, then saves on the calling thread and shows one of two messages from the
        // boolean result.
        AlertDialog(
            onDismissRequest = { showSaveDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showSaveDialog.value = false
                        model.showUserMessage(if (saveRewardQr(context)) "二维码已保存到相册" else "保存失败，请重试")
                    },
                    content = rewardQrSaveLabel
                )
            },
            dismissButton = { TextButton(onClick = { showSaveDialog.value = false }, content = rewardQrCancelLabel) },
            title = saveQrTitle,
            text = qrSaveHintText
        )
    }
    // Dismissing this dialog calls onDismiss, which clears the screen's flag, and the inner
    // save-dialog state leaves composition with it.
    Dialog(onDismissRequest = onDismiss) {
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            Column(
                modifier = Modifier.padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("打赏作者", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                // With the pointerInput key set to Unit, the gesture handler starts once and is
                // not restarted on recomposition.
                Image(
                    painter = painterResource(R.drawable.reward_qr),
                    contentDescription = "支付宝打赏二维码",
                    modifier = Modifier.size(200.dp).pointerInput(Unit) { detectSaveDialogLongPress(showSaveDialog) }
                )
                Text("长按二维码保存到相册", style = MaterialTheme.typography.bodySmall, color = FundTrackerColors.TextSecondary)
                TextButton(onClick = onDismiss, content = rewardDialogCloseLabel)
            }
        }
    }
}

/** Copies the QR image into the shared Pictures collection; false when the album can't take it. */
private fun saveRewardQr(context: Context): Boolean = runCatching {
    val values = ContentValues().apply {
        // The millisecond timestamp gives each save a distinct display name, unless two saves fall
        // in the same millisecond.
        put(MediaStore.Images.Media.DISPLAY_NAME, "reward_qr_${System.currentTimeMillis()}.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        // RELATIVE_PATH exists only from API 29 (Q), so on older devices the row is inserted
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
    }
    val resolver = context.contentResolver
    // A null insert result ends the block with false.
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@runCatching false
    // If openOutputStream returns null, the comparison gives false. Otherwise use returns the
    // copied byte count, which is never null, so the result is true. Any exception becomes false
    // through getOrDefault.
    resolver.openOutputStream(uri)?.use { output ->
        context.resources.openRawResource(R.drawable.reward_qr).use { it.copyTo(output) }
    } != null
}.getOrDefault(false)
