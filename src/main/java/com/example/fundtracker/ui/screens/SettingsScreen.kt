/*
 * Builds the settings screen as one lazy list plus the dialogs it opens. Every value is read from
 * FundViewModel state, and every change goes back through a model method. Local remembered flags
 * choose which of the clear-cache, paste-import, refresh-interval and data-source dialogs is
 * shown. The two risk dialogs are shown from model flags instead, so their visibility is decided
 * by the model. Private row helpers give titles, subtitles, switches and radio options one look,
 * and the fixed texts come from the shared slot lambdas in SettingsScreenSlots. Export runs
 * through a create-document launcher whose callback hands the CSV to writeBackupCsv.
 */
package com.example.fundtracker.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.fundtracker.FundViewModel
import com.example.fundtracker.data.api.ApiCapability
import com.example.fundtracker.model.AppThemeMode
import com.example.fundtracker.model.GainLossColorMode
import com.example.fundtracker.model.RefreshIntervalRange
import com.example.fundtracker.ui.theme.FundTrackerColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 设置页: data management, display, experimental features, other settings, app info and version.
 * The screenshot and backup imports go through the pickers FundTrackerApp owns; the backup export
 * writes the CSV into a document the user creates. Reselecting the tab (settingsTabTrigger > 0)
 * scrolls back to the top.
 */
@Composable
fun SettingsScreen(
    navController: NavController,
    model: FundViewModel,
    innerPadding: PaddingValues,
    settingsTabTrigger: Int,
    onImportScreenshot: () -> Unit,
    onImportScreenshotWithAi: () -> Unit,
    onImportBackup: () -> Unit
) {
    // The context is captured for the export callback, which needs its ContentResolver to write
    // into the chosen document.
    val context = LocalContext.current
    // The list state is hoisted here so the tab-reselect effect below scrolls this same list.
    val listState = rememberLazyListState()
    // These dialog flags live only in this composition, so they reset when the screen leaves
    // composition, and the model is not told about them.
    var showClearCacheDialog by remember { mutableStateOf(false) }
    var showPasteDialog by remember { mutableStateOf(false) }
    var showRefreshDialog by remember { mutableStateOf(false) }
    var showApiStatusDialog by remember { mutableStateOf(false) }
    // The launcher asks the system for a new CSV document; the string later passed to launch is
    // only the suggested file name.
    val exportBackupLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri ->
        if (uri != null) {
            // CreateDocument yields a null uri when the picker is cancelled, and then nothing is
            // written and no message is shown. Otherwise the CSV is built from the model at that
            // moment, and the message reports whether writeBackupCsv returned true.
            model.showUserMessage(if (writeBackupCsv(context, uri, model.exportBackupCsv())) "备份已导出" else "导出失败，请重试")
        }
    }
    // The effect is keyed on the trigger, so it runs again every time the value changes; a value
    // of 0 leaves the position alone, so the first composition does not jump.
    LaunchedEffect(settingsTabTrigger) {
        if (settingsTabTrigger > 0) listState.animateScrollToItem(0)
    }
    // The quota lives in the preferences: reading the loading flag here recomposes the count when an import ends.
    val importing = model.screenshotImportLoading.value
    // A non-null aiProgress replaces the AI row's quota subtitle and also keeps the OCR row from
    // showing its busy text.
    val aiProgress = model.aiImportProgress.value

    LazyColumn(
        state = listState,
        modifier = Modifier.padding(innerPadding).fillMaxSize(),
        contentPadding = PaddingValues(16.dp)
    ) {
        // Slot lambdas from SettingsScreenSlots are passed directly as item content instead of
        // being wrapped in a new lambda.
        item(content = settingsTitleText)

        item(content = dataSectionTitle)
        item {
            // The busy text shows only when an import is running and aiProgress is null; with
            // importing true and aiProgress set, the OCR row keeps its normal subtitle, because
            // that run belongs to the AI row.
            SettingsRow("识别持仓截图", if (importing && aiProgress == null) "识别中，请稍候..." else "本机 OCR 识别相册中的持仓截图", onImportScreenshot)
        }
        item {
            // Remaining and limit are read from the model on each recomposition; for example, 3
            // left of a limit of 5 renders as 今日剩余 3/5 次.
            SettingsRow(
                "AI 识别持仓截图",
                aiProgress ?: "今日剩余 ${model.aiScreenshotImportRemaining()}/${model.aiScreenshotImportDailyLimit()} 次",
                onImportScreenshotWithAi
            )
        }
        item {
            // A ListItem is used here rather than SettingsRow because both texts are shared slot
            // lambdas, not strings.
            ListItem(
                headlineContent = textImportLabel,
                supportingContent = pasteAiResultHint,
                modifier = Modifier.clickable { showPasteDialog = true }
            )
        }
        item {
            SettingsRow("导出备份", "把持仓导出为 CSV 文件") {
                // The suggested name ends with the current date as eight digits (year, month, day)
                // and .csv; the user can still rename it in the picker.
                exportBackupLauncher.launch("基金持仓备份_${SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date())}.csv")
            }
        }
        item { SettingsRow("导入备份", "从 CSV 文件恢复持仓", onImportBackup) }
        // Tapping only opens the confirmation dialog; the cache is cleared from that dialog's
        // confirm button.
        item { ListItem(headlineContent = clearCacheTitle, modifier = Modifier.clickable { showClearCacheDialog = true }) }
        item { SettingsRow("数据源状态", "各数据接口最近一次请求的结果") { showApiStatusDialog = true } }

        item(content = displaySectionTitle)
        item { OptionGroupLabel("主题") }
        // One radio row per enum value, selected when it equals the model's current mode; tapping
        // calls setThemeMode, and the changed state moves the selection on the next recomposition.
        items(AppThemeMode.values()) { mode ->
            OptionRow(mode.label, mode.description, model.themeMode.value == mode) { model.setThemeMode(mode) }
        }
        item { OptionGroupLabel("涨跌颜色") }
        // The colour-mode rows follow the same pattern but pass a null description, so no second
        // line is drawn.
        items(GainLossColorMode.values()) { mode ->
            OptionRow(mode.label, null, model.gainLossColorMode.value == mode) { model.setGainLossColorMode(mode) }
        }
        item {
            SwitchRow("首页隐私按钮", "在首页显示隐藏金额的按钮", model.showHomePrivacyButton.value) { model.toggleShowHomePrivacyButton() }
        }

        item(content = experimentSectionTitle)
        // Estimation and AI import go through request-prefixed model methods, while the OCR switch
        // calls a plain setter; the risk dialogs further down are shown from model flags named
        // after these same two features.
        item { SwitchRow("盘中估算", "按指数涨跌估算基金当日涨跌", model.fundEstimationEnabled.value, model::requestSetFundEstimationEnabled) }
        item { SwitchRow("OCR 截图导入", "在本机识别持仓截图", model.screenshotImportEnabled.value, model::setScreenshotImportEnabled) }
        item { SwitchRow("AI 截图导入", "上传截图由 AI 服务识别持仓", model.aiScreenshotImportEnabled.value, model::requestSetAiScreenshotImportEnabled) }

        item(content = otherSectionTitle)
        item {
            // The subtitle is whatever RefreshIntervalRange.label returns for the stored seconds,
            // so the formatting is kept in that type.
            ListItem(
                headlineContent = refreshFrequencyLabel,
                supportingContent = { Text(RefreshIntervalRange.label(model.refreshIntervalSeconds.value)) },
                modifier = Modifier.clickable { showRefreshDialog = true }
            )
        }
        item { SwitchRow("自动检测更新", "每天检查一次新版本", model.updateAutoCheckEnabled.value, model::setUpdateAutoCheckEnabled) }
        item { SwitchRow("更新提示", "自动检测到新版本时弹窗提示", model.updatePromptEnabled.value, model::setUpdatePromptEnabled) }
        item { SwitchRow("应用内下载安装", "关闭后通过下载页更新", model.updateInAppInstallEnabled.value, model::setUpdateInAppInstallEnabled) }

        item(content = appInfoSectionTitle)
        item(content = appDescriptionText)
        // The route string about_app must match a destination in the NavController's graph for
        // navigation to succeed.
        item { ListItem(headlineContent = aboutAppLabel, modifier = Modifier.clickable { navController.navigate("about_app") }) }

        item(content = versionSectionTitle)
        item { SettingsRow("当前版本", model.currentAppVersion()) }
        item {
            // Reading updateChecking inside this item's content keeps the resulting recomposition
            // to this row.
            val checking = model.updateChecking.value
            SettingsRow("检查更新", if (checking) "检查中..." else "检查是否有新版本") { model.checkAppUpdate(true) }
        }
    }

    // The dialogs are declared after the list in the same composable, so they appear over it; the
    // confirm button hides the dialog first and then calls clearLocalCache.
    if (showClearCacheDialog) {
        AlertDialog(
            onDismissRequest = { showClearCacheDialog = false },
            confirmButton = {
                TextButton(onClick = { showClearCacheDialog = false; model.clearLocalCache() }, content = clearLabel)
            },
            dismissButton = { TextButton(onClick = { showClearCacheDialog = false }, content = clearCacheCancelLabel) },
            title = clearCacheTitle,
            text = clearCacheHintText
        )
    }

    // Visibility comes from the model, not a local flag, so closing it is left to
    // confirmFundEstimationRisk or dismissFundEstimationRisk; tapping outside counts as dismiss.
    if (model.showFundEstimationRiskDialog.value) {
        AlertDialog(
            onDismissRequest = model::dismissFundEstimationRisk,
            confirmButton = { TextButton(onClick = model::confirmFundEstimationRisk, content = estimationRiskAgreeLabel) },
            dismissButton = { TextButton(onClick = model::dismissFundEstimationRisk, content = estimationRiskCancelLabel) },
            title = enableExperimentLabel,
            text = disclaimerText
        )
    }

    // This has the same shape as the estimation dialog; its text reads the daily limit from the
    // model each time it composes.
    if (model.showAiScreenshotImportRiskDialog.value) {
        AlertDialog(
            onDismissRequest = model::dismissAiScreenshotImportRisk,
            confirmButton = { TextButton(onClick = model::confirmAiScreenshotImportRisk, content = aiImportRiskAgreeLabel) },
            dismissButton = { TextButton(onClick = model::dismissAiScreenshotImportRisk, content = aiImportRiskCancelLabel) },
            title = startAiScreenshotImportLabel,
            text = {
                Text(
                    "截图会上传到 AI 服务识别，识别结果可能有误，导入前请逐条核对。" +
                        "每天可用 ${model.aiScreenshotImportDailyLimit()} 次。"
                )
            }
        )
    }

    if (showPasteDialog) {
        // The callback only clears the local flag; the dialog calls it itself before starting an
        // import.
        PastedHoldingImportDialog(model) { showPasteDialog = false }
    }

    if (showRefreshDialog) {
        // The current interval seeds the dialog's text field, and a save goes straight to
        // setRefreshIntervalSeconds.
        RefreshIntervalDialog(model.refreshIntervalSeconds.value, model::setRefreshIntervalSeconds) { showRefreshDialog = false }
    }

    if (showApiStatusDialog) {
        ApiStatusDialog(model) { showApiStatusDialog = false }
    }
}

/**
 * Manual AI import: the prompt goes to the clipboard for any AI chat, and the JSON it answers is
 * parsed into the same candidate dialog as a screenshot import.
 */
@Composable
private fun PastedHoldingImportDialog(model: FundViewModel, onDismiss: () -> Unit) {
    // The pasted text lives only in this dialog's remembered state, so it is lost once the dialog
    // leaves composition.
    val clipboard = LocalClipboardManager.current
    var pasted by remember { mutableStateOf("") }
    // Confirm calls onDismiss before importPastedHoldingText, so the dialog is gone before the
    // model parses; an empty paste is passed on unchanged, and the model decides how to handle it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onDismiss(); model.importPastedHoldingText(pasted) }, content = importLabel)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = pastedImportCancelLabel) },
        title = textImportLabel,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Copying puts the model's prompt on the clipboard and shows a confirmation
                // message, but leaves the dialog open for the paste.
                OutlinedButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(model.aiHoldingImportPrompt()))
                        model.showUserMessage("识别提示词已复制")
                    },
                    content = copyPromptLabel
                )
                // The field shows between 4 and 8 lines; longer JSON scrolls inside the field.
                OutlinedTextField(
                    value = pasted,
                    onValueChange = { pasted = it },
                    label = jsonPasteHint,
                    placeholder = jsonSampleText,
                    minLines = 4,
                    maxLines = 8,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    )
}

/** Seconds typed as digits; the model clamps them to RefreshIntervalRange. */
@Composable
private fun RefreshIntervalDialog(current: Int, onSave: (Int) -> Unit, onDismiss: () -> Unit) {
    // remember has no key, so a change to current while the dialog is open does not reset what the
    // user typed.
    var input by remember { mutableStateOf(current.toString()) }
    // The input is filtered to at most six digits, so its largest value, 999999, always fits an
    // Int. toIntOrNull therefore returns null only for an empty field, and that null disables
    // Save.
    val seconds = input.toIntOrNull()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { seconds?.let(onSave); onDismiss() },
                enabled = seconds != null,
                content = refreshIntervalSaveLabel
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = refreshIntervalCancelLabel) },
        title = refreshFrequencyLabel,
        text = {
            OutlinedTextField(
                value = input,
                onValueChange = { value -> input = value.filter { it.isDigit() }.take(6) },
                label = refreshIntervalLabel,
                supportingText = { Text("${RefreshIntervalRange.MIN_SECONDS}～${RefreshIntervalRange.MAX_SECONDS} 秒") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
        }
    )
}

/** Each capability with the source that answered last, or why it failed. */
@Composable
private fun ApiStatusDialog(model: FundViewModel, onDismiss: () -> Unit) {
    // Statuses are looked up per capability below; a capability missing from this map is shown as
    // 未请求.
    val statuses = model.apiStatusSnapshot()
    // The formatter is remembered, so one instance serves every row across recompositions; it
    // shows only the time of day.
    val timeFormat = remember { SimpleDateFormat("HH:mm:ss", Locale.CHINA) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = apiStatusCloseLabel) },
        title = { Text("数据源状态") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Iterating the enum rather than the map lists every capability in declaration
                // order, including capabilities that have never been requested.
                ApiCapability.values().forEach { capability ->
                    val status = statuses[capability]
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(capability.label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        Text(
                            text = when {
                                status == null -> "未请求"
                                // A success shows the answering source and its updatedAt time as
                                // HH:mm:ss; a failure shows the source and its stored message
                                // instead of a time.
                                status.success -> "正常 · ${status.sourceName} ${timeFormat.format(Date(status.updatedAt))}"
                                else -> "失败 · ${status.sourceName} ${status.message}"
                            },
                            color = when {
                                // The colour follows the same three cases: tertiary text for a
                                // capability not yet requested, the theme's secondary colour for
                                // success and the Material error colour for failure.
                                status == null -> FundTrackerColors.TextTertiary
                                status.success -> FundTrackerColors.Secondary
                                else -> MaterialTheme.colorScheme.error
                            },
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    )
}

/**
 * Returns true only when a stream was opened and the write completed. A null stream gives false,
 * and any exception from opening, writing or closing is caught by runCatching and also gives
 * false.
 */
private fun writeBackupCsv(context: Context, uri: Uri, csv: String): Boolean = runCatching {
    // use closes the stream after writing; toByteArray writes plain UTF-8 bytes with no byte-order
    // mark.
    context.contentResolver.openOutputStream(uri)?.use { it.write(csv.toByteArray(Charsets.UTF_8)) } != null
}.getOrDefault(false)

@Composable
private fun SettingsRow(title: String, subtitle: String, onClick: (() -> Unit)? = null) {
    // Without onClick the row gets a bare Modifier and is not clickable, as with the
    // current-version row.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle, color = FundTrackerColors.TextSecondary) },
        modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    )
}

@Composable
private fun SwitchRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The Switch has a null onCheckedChange, so the whole row takes taps through toggleable, which
    // passes the negated value, and accessibility services see the row as a single switch.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle, color = FundTrackerColors.TextSecondary) },
        trailingContent = { Switch(checked = checked, onCheckedChange = null) },
        modifier = Modifier.toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
    )
}

@Composable
private fun OptionGroupLabel(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp)
    )
}

@Composable
private fun OptionRow(label: String, description: String?, selected: Boolean, onSelect: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onSelect)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null onClick leaves the click and selection semantics to the selectable Row, so the
        // row has one touch target, not two.
        RadioButton(selected = selected, onClick = null, modifier = Modifier.padding(8.dp))
        Column {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            // A null description skips the second line entirely, as the gain/loss colour options
            // do.
            if (description != null) {
                Text(description, style = MaterialTheme.typography.bodySmall, color = FundTrackerColors.TextSecondary)
            }
        }
    }
}
