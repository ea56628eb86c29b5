/*
 * Shows a dialog for managing which indices appear and in what order. Enabled configs are listed
 * as draggable cards, hidden presets as rows with an add button, and a form at the bottom adds a
 * custom index by secid and name. The order shown comes from a local list of secids merged with
 * the caller's enabled configs, so a reorder appears at once, before the caller's list catches up.
 * Dragging a card fires one move per fixed pixel step, and each move goes through moveLocalIndex,
 * which rewrites the local order and reports the full new secid order through onReorderIndices.
 * Deletes and adds are only forwarded to callbacks, so the lists change only when the caller
 * passes new configs.
 */
package com.example.fundtracker.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.fundtracker.model.FundDatabase
import com.example.fundtracker.model.IndexConfig

@Composable
fun IndexManagerDialog(
    indexConfigs: List<IndexConfig>,
    hiddenPresets: List<IndexConfig>,
    onReorderIndices: (List<String>) -> Unit,
    onDeleteIndex: (String) -> Unit,
    onAddIndex: (String, String) -> Unit,
    onDismiss: () -> Unit
) {
    // Only enabled configs take part in ordering; disabled ones in indexConfigs are neither shown
    // nor included in any reported order.
    val enabled = indexConfigs.filter { it.enabled }
    var newSecId by remember { mutableStateOf("") }
    var newName by remember { mutableStateOf("") }
    var showHint by remember { mutableStateOf(false) }
    // Seeded once from the first enabled list, because remember has no key here; later syncing is
    // done by the LaunchedEffect below.
    val localOrder = remember { mutableStateOf(enabled.map { it.secid }) }

    // Recomputed when either the caller's list or the local order changes. Local ids missing from
    // enabled are dropped, and enabled ids missing from the local order are appended in caller
    // order: local [C, A] with enabled [A, B, C] gives [C, A, B].
    val ordered = remember(enabled, localOrder.value) {
        val byId = enabled.associateBy { it.secid }
        localOrder.value.mapNotNull { byId[it] } + enabled.filter { it.secid !in localOrder.value }
    }

    val configuration = LocalConfiguration.current
    // The drag distance that counts as one move; at a density of 2.5 this is 100 px.
    val dragStepPx = with(LocalDensity.current) { 40.dp.toPx() }
    // The screen height minus 72 dp, clamped to 320..560 dp: an 800 dp screen gives 728, clamped
    // to 560, and a 360 dp screen gives 288, raised to 320.
    val dialogHeight = (configuration.screenHeightDp - 72).coerceIn(320, 560).dp

    // Keyed on the caller's secid order, so whenever the caller delivers a different enabled id
    // list, including one echoed back after onReorderIndices, the local order is reset to match it
    // and the caller stays the source of truth.
    LaunchedEffect(enabled.map { it.secid }) {
        localOrder.value = enabled.map { it.secid }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = true)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(dialogHeight),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colors.surface,
            elevation = 24.dp
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(18.dp)
            ) {
                Text(
                    text = "\u7ba1\u7406\u6307\u6570\u770b\u677f",
                    style = MaterialTheme.typography.h6.copy(fontWeight = FontWeight.Medium)
                )
                Spacer(modifier = Modifier.height(12.dp))

                // The weight makes the list take the height left between the title and the button
                // row, so the buttons stay visible while the list scrolls.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    // The enabled rows that follow are keyed by secid, so each card's drag state
                    // follows its config as it moves; LazyColumn requires these keys to be unique,
                    // so two enabled configs must not share a secid.
                    item(content = IndexManagerDialogSlots.enabledSectionTitle)

                    // 已启用的指数（支持拖动和删除）
                    itemsIndexed(ordered, key = { _, config -> config.secid }) { index, config ->
                        EnabledIndexRow(
                            config = config,
                            dragEnabled = true,
                            dragStepPx = dragStepPx,
                            canMoveUp = index > 0,
                            canMoveDown = index < ordered.lastIndex,
                            onLongClick = {},
                            onMoveUp = {
                                moveLocalIndex(
                                    enabled,
                                    onReorderIndices,
                                    localOrder,
                                    config.secid,
                                    -1
                                )
                            },
                            onMoveDown = {
                                moveLocalIndex(
                                    enabled,
                                    onReorderIndices,
                                    localOrder,
                                    config.secid,
                                    1
                                )
                            },
                            onDelete = { onDeleteIndex(config.secid) }
                        )
                    }

                    item(content = IndexManagerDialogSlots.presetsSectionHeader)

                    // With no hidden presets, a single placeholder item is shown instead of an
                    // empty section.
                    if (hiddenPresets.isEmpty()) {
                        item(content = IndexManagerDialogSlots.noPresetsText)
                    } else {
                        items(hiddenPresets) { config ->
                            CandidateIndexRow(
                                config = config,
                                onAddIndex = {
                                    onAddIndex(config.secid, config.name)
                                }
                            )
                        }
                    }

                    // The whole custom-index form is one lazy item, so it scrolls with the lists
                    // above it.
                    item {
                        Spacer(modifier = Modifier.height(12.dp))
                        Divider()
                        Spacer(modifier = Modifier.height(12.dp))
                        SectionTitle("\u81ea\u5b9a\u4e49\u6307\u6570")
                        OutlinedTextField(
                            value = newSecId,
                            onValueChange = { newSecId = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = IndexManagerDialogSlots.secIdLabel,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                            singleLine = true
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        OutlinedTextField(
                            value = newName,
                            onValueChange = { newName = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = IndexManagerDialogSlots.nameLabel,
                            singleLine = true
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        // The secid and name are passed exactly as typed and the fields are
                        // cleared after the callback returns. The button needs a non-blank secid
                        // but allows a blank name, which IndexText later replaces with the secid.
                        Button(
                            onClick = {
                                onAddIndex(newSecId, newName)
                                newSecId = ""
                                newName = ""
                            },
                            enabled = newSecId.isNotBlank(),
                            modifier = Modifier.fillMaxWidth(),
                            content = IndexManagerDialogSlots.addCustomIndexContent
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    // This button appears only while showHint is true, and tapping it clears that
                    // flag.
                    if (showHint) {
                        TextButton(onClick = { showHint = false }, content = IndexManagerDialogSlots.hideHintLabel)
                    }
                    TextButton(onClick = onDismiss, content = IndexManagerDialogSlots.closeLabel)
                }
            }
        }
    }
}

/**
 * Draws one enabled index as a card. When dragEnabled is true the whole card, not only the handle
 * icon, takes vertical drags and turns them into move callbacks; otherwise up and down arrow
 * buttons are shown instead.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun EnabledIndexRow(
    config: IndexConfig,
    dragEnabled: Boolean,
    dragStepPx: Float,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onLongClick: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onDelete: () -> Unit
) {
    // Keyed on secid so that a composable reused for a different config starts with no leftover
    // offset or drag highlight.
    var dragOffsetY by remember(config.secid) { mutableStateOf(0f) }
    var isDragging by remember(config.secid) { mutableStateOf(false) }
    // The gesture below outlives recompositions, so it calls the latest move callbacks, which
    // merge against the current enabled list.
    val currentOnMoveUp by rememberUpdatedState(onMoveUp)
    val currentOnMoveDown by rememberUpdatedState(onMoveDown)

    val cardDragModifier = if (dragEnabled) {
        // The gesture coroutine restarts only when secid or dragEnabled changes, which is why the
        // move callbacks above are read through rememberUpdatedState rather than captured
        // directly.
        Modifier.pointerInput(config.secid, dragEnabled) {
            detectDragGestures(
                onDragStart = {
                    isDragging = true
                    dragOffsetY = 0f
                },
                onDragEnd = {
                    isDragging = false
                    val steps = when {
                        dragOffsetY >= dragStepPx -> 1
                        dragOffsetY <= -dragStepPx -> -1
                        else -> 0
                    }
                    dragOffsetY = 0f
                    if (steps > 0) repeat(steps) { currentOnMoveDown() }
                    else if (steps < 0) repeat(-steps) { currentOnMoveUp() }
                },
                onDragCancel = {
                    isDragging = false
                    dragOffsetY = 0f
                },
                onDrag = { change, drag ->
                    change.consume()
                    dragOffsetY += drag.y
                    while (dragOffsetY >= dragStepPx) {
                        // Each full step moves the card one slot and subtracts the step, so with a
                        // 100 px step a 250 px drag down fires two moves and leaves a 50 px visual
                        // offset. At the list edge moveLocalIndex does nothing, but the offset is
                        // still reduced, so the card does not drift away from its slot.
                        currentOnMoveDown()
                        dragOffsetY -= dragStepPx
                    }
                    while (dragOffsetY <= -dragStepPx) {
                        // Mirrors the loop above for upward drags, adding the step back after each
                        // move so the offset stays between minus one step and plus one step.
                        currentOnMoveUp()
                        dragOffsetY += dragStepPx
                    }
                }
            )
        }
    } else {
        Modifier
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            // 拖动中的卡片按当前偏移量上下平移
            .layout { measurable, constraints ->
                val placeable = measurable.measure(constraints)
                layout(placeable.width, placeable.height) {
                    // The card is shifted only when placed, without changing its measured size, so
                    // neighbouring rows keep their positions while it follows the finger; toInt
                    // truncates, so an offset of 57.9 px places the card at 57.
                    placeable.placeRelative(0, dragOffsetY.toInt())
                }
            }
            .combinedClickable(onLongClick = onLongClick, onClick = {})
            .then(cardDragModifier)
            .padding(vertical = 4.dp),
        backgroundColor = if (isDragging) {
            // A faint primary tint together with the higher elevation below marks the card
            // currently being dragged.
            MaterialTheme.colors.primary.copy(alpha = 0.06f)
        } else {
            MaterialTheme.colors.surface
        },
        elevation = if (isDragging) 8.dp else 1.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IndexText(
                config = config,
                modifier = Modifier.weight(1f)
            )
            Row(horizontalArrangement = Arrangement.End) {
                // In drag mode the icon is only a visual handle and has no click handler; the drag
                // itself comes from the card's pointerInput.
                if (dragEnabled) {
                    Icon(
                        imageVector = Icons.Default.Menu,
                        contentDescription = "\u62d6\u52a8\u6392\u5e8f",
                        modifier = Modifier
                            .size(44.dp)
                            .padding(10.dp),
                        tint = Color.Gray.copy(alpha = 0.75f)
                    )
                } else {
                    // The arrow buttons are disabled at the first and last positions using the
                    // flags the caller computed from the ordered list.
                    IconButton(
                        onClick = onMoveUp,
                        modifier = Modifier.size(34.dp),
                        enabled = canMoveUp,
                        content = IndexManagerDialogSlots.moveUpIcon
                    )
                    IconButton(
                        onClick = onMoveDown,
                        modifier = Modifier.size(34.dp),
                        enabled = canMoveDown,
                        content = IndexManagerDialogSlots.moveDownIcon
                    )
                }
                // Delete is shown in both modes and only forwards to the callback; the card
                // disappears once the caller drops the config and ordered is recomputed without
                // it.
                IconButton(
                    onClick = onDelete,
                    modifier = Modifier.size(34.dp),
                    content = IndexManagerDialogSlots.deleteIcon
                )
            }
        }
    }
}

/**
 * Draws a hidden preset with an add button that hands the preset's secid and name back through
 * onAddIndex.
 */
@Composable
private fun CandidateIndexRow(
    config: IndexConfig,
    onAddIndex: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IndexText(
            config = config,
            modifier = Modifier.weight(1f)
        )
        IconButton(
            onClick = onAddIndex,
            modifier = Modifier.size(36.dp),
            content = IndexManagerDialogSlots.addPresetIcon
        )
    }
}

/**
 * Moves one secid by delta slots within the merged order, then stores the result locally and
 * reports it to the caller.
 */
private fun moveLocalIndex(
    configs: List<IndexConfig>,
    onReorderIndices: (List<String>) -> Unit,
    localOrder: MutableState<List<String>>,
    secid: String,
    delta: Int
) {
    // A zero delta would leave the order unchanged, so nothing is stored or reported.
    if (delta == 0) return
    val ids = configs.map { it.secid }
    val current = localOrder.value
    // Same merge rule as ordered: ids no longer in configs are dropped and new ids are
    // appended. This keeps the index math consistent with what is on screen.
    val merged = (current.filter { it in ids } + ids.filter { it !in current }).toMutableList()
    val from = merged.indexOf(secid)
    // A secid that is no longer among the enabled configs is ignored rather than reinserted.
    if (from < 0 || merged.isEmpty()) return
    // The target is clamped to the list: moving the last of [A, B, C] down gives from 2 and to 2,
    // which returns below without a callback, while moving B up gives [B, A, C].
    val to = (from + delta).coerceIn(0, merged.lastIndex)
    if (from == to) return
    val moved = merged.removeAt(from)
    merged.add(to, moved)
    // The local state is set before the callback so the new order shows on this recomposition even
    // if the caller updates later or not at all.
    localOrder.value = merged
    // The caller receives the complete ordered secid list of enabled configs, not just the moved
    // id.
    onReorderIndices(merged)
}

@Composable
internal fun SectionTitle(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(bottom = 8.dp),
        style = MaterialTheme.typography.subtitle1.copy(fontWeight = FontWeight.Medium)
    )
}

@Composable
private fun IndexText(
    config: IndexConfig,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        Text(
            text = config.name.ifBlank { config.secid },
            fontSize = 13.sp,
            maxLines = 1,
            style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Medium)
        )
        Text(
            text = "${FundDatabase.classifyIndexMarket(config.secid, config.name)} \u00b7 ${config.secid}",
            color = Color.Gray,
            fontSize = 11.sp,
            maxLines = 1,
            style = MaterialTheme.typography.caption
        )
    }
}
