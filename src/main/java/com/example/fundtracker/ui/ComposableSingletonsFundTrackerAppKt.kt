package com.example.fundtracker.ui

import androidx.compose.foundation.layout.e
import androidx.compose.runtime.Composable
import unnamed.ce3
import unnamed.fe3
import unnamed.ge3
import unnamed.he3
import unnamed.of
import unnamed.te0
import unnamed.y12
import unnamed.ya1
import unnamed.za1

@Composable
fun buildPrimaryLabel() {
    // The primary, secondary and tertiary labels repeat this exact call, so changing one leaves
    // the others different.
    ya1.a(of.a(za1.a), "\u6769\u65bf\u6d16", null, 0L)
}

@Composable
fun buildContentSlot(scope: ge3) {
    // Always fills the slot with buildPaddedDivider, using the receiver fe3.b supplies.
    fe3.b(scope, null) { buildPaddedDivider(this) }
}

@Composable
fun buildSecondaryLabel() {
    ya1.a(of.a(za1.a), "\u6769\u65bf\u6d16", null, 0L)
}

@Composable
fun buildPaddedDivider(scope: ce3) {
    he3.d(scope, e.j(y12.a_4, te0.m(12.0f), te0.m(4.0f)), false, null, 0L, 0L, 0L, 0.0f)
}

@Composable
fun buildNavLabel() {
    ya1.a(of.a(za1.a), "返回", null, 0L)
}

@Composable
fun buildTertiaryLabel() {
    ya1.a(of.a(za1.a), "\u6769\u65bf\u6d16", null, 0L)
}
