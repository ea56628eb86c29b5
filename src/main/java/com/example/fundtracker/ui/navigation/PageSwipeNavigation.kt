/*
 * Horizontal drags on a top-level page are turned into tab navigation. The pointer handler follows
 * a single finger and adds up its movement. Once that movement counts as a horizontal swipe, the
 * screen's neighbour in TOP_LEVEL_ROUTES is chosen and opened with navigateTopLevel.
 */
package com.example.fundtracker.ui.navigation

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlin.math.abs

/**
 * List order sets swipe order, and the first and last entries have no neighbour beyond them.
 */
private val TOP_LEVEL_ROUTES = listOf(
    BottomNavItem.Home.route,
    BottomNavItem.Market.route,
    BottomNavItem.News.route,
    BottomNavItem.Settings.route,
)

fun isTopLevelRoute(route: String?): Boolean = route in TOP_LEVEL_ROUTES

/**
 * 切换一级页：首页 / 市场 / 资讯 / 设置。
 * 弹出到起始页、单例启动并恢复状态，防止切 tab 时栈越叠越多。
 */
fun NavController.navigateTopLevel(route: String) {
    // Navigating to the route already shown would be a no-op, so it is skipped.
    if (currentBackStackEntry?.destination?.route == route) return
    navigate(route) {
        graph.startDestinationRoute?.let { startRoute ->
            popUpTo(startRoute) { saveState = true }
        }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * 水平滑动切换一级页（轻滑即可，但排除已被子组件消费的横滑）。
 */
fun Modifier.pageSwipeNavigation(
    navController: NavController,
    currentRoute: String,
): Modifier = pointerInput(currentRoute) {
    // pointerInput is keyed on currentRoute, so this block restarts with the new route after each
    // navigation.
    handleHorizontalSwipe { deltaX, change ->
        val targetRoute = targetRouteForSwipe(currentRoute, deltaX)
        if (targetRoute != null) {
            change.consumePageSwipe()
            navController.navigateTopLevel(targetRoute)
        }
    }
}

private fun PointerInputChange.consumePageSwipe() {
    // The move is marked as handled so that other handlers in the chain can see it was used.
    consume()
}

private suspend fun PointerInputScope.handleHorizontalSwipe(
    onSwipe: (deltaX: Float, change: PointerInputChange) -> Unit,
) {
    val swipeThresholdPx = SWIPE_THRESHOLD.toPx()
    val verticalCancelPx = VERTICAL_CANCEL_THRESHOLD.toPx()
    awaitEachGesture {
        // requireUnconsumed is false, so gestures that a child already claimed on press are still
        // tracked.
        val down = awaitFirstDown(requireUnconsumed = false)
        val pointerId = down.id
        var totalDelta = Offset.Zero

        while (true) {
            // The Final pass runs after children, so isConsumed reflects whether a child handled
            // this move.
            val event = awaitPointerEvent(PointerEventPass.Final)
            val change = event.changes.firstOrNull { it.id == pointerId } ?: return@awaitEachGesture
            if (!change.pressed) return@awaitEachGesture

            val delta = change.position - change.previousPosition
            if (delta == Offset.Zero) continue

            totalDelta += delta
            val dx = abs(delta.x)
            val dy = abs(delta.y)
            val totalDx = abs(totalDelta.x)
            val totalDy = abs(totalDelta.y)

            // A child that is scrolling mostly sideways takes priority, and the gesture is
            // dropped.
            if (change.isConsumed && dx > dy * CONSUMED_HORIZONTAL_CHILD_RATIO && totalDx > swipeThresholdPx * 0.55f) {
                return@awaitEachGesture
            }
            // At density 1, a total of 80px vertical and 30px horizontal cancels, since 80 > 72
            // and 80 > 30 × 2.15.
            if (totalDy > verticalCancelPx && totalDy > totalDx * VERTICAL_CANCEL_RATIO) {
                return@awaitEachGesture
            }
            // At density 1, 40px horizontal and 30px vertical passes, since 40 > 36 and 40 > 31.5.
            if (totalDx <= swipeThresholdPx || totalDx <= totalDy * HORIZONTAL_DOMINANCE_RATIO) continue

            onSwipe(totalDelta.x, change)
            return@awaitEachGesture
        }
    }
}

private fun targetRouteForSwipe(currentRoute: String, deltaX: Float): String? {
    val index = TOP_LEVEL_ROUTES.indexOf(currentRoute)
    if (index < 0) return null
    // A leftward swipe (negative deltaX) moves to the next entry. At either end, getOrNull returns
    // null, so the list does not wrap.
    val nextIndex = if (deltaX < 0f) index + 1 else index - 1
    return TOP_LEVEL_ROUTES.getOrNull(nextIndex)
}

private val SWIPE_THRESHOLD = 36.dp
private val VERTICAL_CANCEL_THRESHOLD = 72.dp
private const val HORIZONTAL_DOMINANCE_RATIO = 1.05f
private const val VERTICAL_CANCEL_RATIO = 2.15f
private const val CONSUMED_HORIZONTAL_CHILD_RATIO = 1.35f
