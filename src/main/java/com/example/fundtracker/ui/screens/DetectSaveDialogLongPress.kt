/*
 * Sets the given flag to true on each long press; it never sets it back to false, so resetting is
 * left to the flag's other users.
 */
package com.example.fundtracker.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectSaveDialogLongPress(showSaveDialog: MutableState<Boolean>) =
    detectTapGestures(
        onLongPress = { showSaveDialog.value = true }
    )
