/*
 * Draws a stateless dialog for entering a holding when a fund is added. The caller owns every
 * input string and the chosen mode, and each edit or button press goes back through a callback.
 * Two chips switch between the amount and shares fields, the cost field always shows, and the
 * three buttons confirm, cancel or skip the holding. Nothing is parsed or checked here.
 */
package com.example.fundtracker.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.fundtracker.ui.theme.FundTrackerColors

/**
 * 添加基金时填写持仓：金额或份额二选一，另填成本价；也可不填持仓直接添加。
 * inputMode 为 "amount" 或 "shares"。
 *
 * The fixed chip, field and button texts are AddFundDialogSlots' lambdas.
 */
@Composable
fun AddFundDialog(
    fundCode: String,
    fundName: String,
    inputMode: String,
    amountInput: String,
    sharesInput: String,
    costInput: String,
    onInputModeChange: (String) -> Unit,
    onAmountChange: (String) -> Unit,
    onSharesChange: (String) -> Unit,
    onCostChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onSkipHolding: () -> Unit,
    onDismiss: () -> Unit
) {
    val texts = AddFundDialogSlots
    // All three fields share this value and ask for a decimal keypad. The keyboard type is only a
    // hint, so any text can still reach the callbacks.
    val decimal = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    // Back presses and taps outside call the same onDismiss as the cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                // A blank name falls back to the code, so the title always shows something when a
                // code is given.
                Text(fundName.ifBlank { fundCode })
                Text(fundCode, color = FundTrackerColors.TextSecondary, fontSize = 12.sp)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Any mode other than "shares", including an unexpected string, selects the
                    // amount chip, which matches the field chosen below.
                    FilterChip(
                        selected = inputMode != "shares",
                        onClick = { onInputModeChange("amount") },
                        label = texts.amountModeLabel
                    )
                    // Tapping a chip that is already selected still fires the callback with the
                    // same mode.
                    FilterChip(
                        selected = inputMode == "shares",
                        onClick = { onInputModeChange("shares") },
                        label = texts.sharesModeLabel
                    )
                }
                // Only one of the amount and shares fields is composed at a time. Both strings
                // stay with the caller, so switching modes keeps the hidden value.
                if (inputMode == "shares") {
                    OutlinedTextField(
                        value = sharesInput,
                        onValueChange = onSharesChange,
                        modifier = Modifier.fillMaxWidth(),
                        label = texts.sharesLabel,
                        placeholder = texts.sharesPlaceholder,
                        keyboardOptions = decimal,
                        singleLine = true
                    )
                } else {
                    OutlinedTextField(
                        value = amountInput,
                        onValueChange = onAmountChange,
                        modifier = Modifier.fillMaxWidth(),
                        label = texts.amountLabel,
                        placeholder = texts.amountPlaceholder,
                        keyboardOptions = decimal,
                        singleLine = true
                    )
                }
                OutlinedTextField(
                    value = costInput,
                    onValueChange = onCostChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = texts.costLabel,
                    placeholder = texts.costPlaceholder,
                    keyboardOptions = decimal,
                    singleLine = true
                )
            }
        },
        confirmButton = { TextButton(onClick = onConfirm, content = texts.confirmLabel) },
        dismissButton = {
            Row {
                // Cancel and skip share the dismiss slot. Skip calls onSkipHolding, and what
                // happens to any typed values is up to the caller.
                TextButton(onClick = onDismiss, content = texts.cancelLabel)
                TextButton(onClick = onSkipHolding, content = texts.skipHoldingLabel)
            }
        }
    )
}
