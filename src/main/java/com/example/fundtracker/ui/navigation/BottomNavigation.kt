/*
 * Draws the bottom navigation bar and switches top-level tabs either by tapping a tab or by a
 * horizontal swipe on the bar itself. The current back stack entry is observed as state, so each
 * navigation recomposes the bar with a new current route. That single route drives the highlight,
 * the tap behaviour and the swipe target. Tapping an unselected tab and a completed swipe both go
 * through navigateTopLevel. Tapping the tab that is already selected calls onItemClick instead.
 */
package com.example.fundtracker.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.example.fundtracker.ui.theme.FundTrackerColors
import kotlin.math.abs

@Composable
fun BottomNavigation(
    navController: NavController,
    onItemClick: (BottomNavItem) -> Unit = {},
) {
    // Delegated state, so every change of back stack entry recomposes this function with a fresh
    // route.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Null when there is no entry yet; then no tab is highlighted and swipes do nothing.
    val currentRoute = navBackStackEntry?.destination?.route
    val items = listOf(
        BottomNavItem.Home,
        BottomNavItem.Market,
        BottomNavItem.News,
        BottomNavItem.Settings,
    )
    // The swipe distance is given in dp and converted to pixels, so it scales with screen density;
    // at density 2.5 it is 100 px.
    val swipeThresholdPx = with(LocalDensity.current) { 40.dp.toPx() }
    // The items list is constant, so the route list is built once and reused by the gesture code.
    val itemRoutes = remember { items.map { it.route } }

    Box(
        modifier = Modifier
            .navigationBarsPadding()
            .fillMaxWidth()
            // 仅底栏负责水平滑切，不影响内容区/页面返回手势
            .pointerInput(currentRoute) {
                // Keyed on currentRoute, so the detector restarts after each navigation and never
                // reads a stale route.
                awaitEachGesture {
                    // requireUnconsumed = false lets a swipe start even when a tab has already
                    // handled the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    var totalDx = 0f
                    do {
                        val event = awaitPointerEvent()
                        // Only the first finger is followed. If it vanishes from an event, the
                        // gesture ends early.
                        val tracked = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!tracked.pressed) break
                        // Sums only x movement, so vertical drift never triggers a switch.
                        totalDx += tracked.position.x - tracked.previousPosition.x
                        tracked.consume()
                    } while (abs(totalDx) < swipeThresholdPx)

                    // The loop also ends when the finger lifts or disappears. In that case the
                    // total stays below the threshold, and the gesture is dropped.
                    if (abs(totalDx) < swipeThresholdPx) return@awaitEachGesture
                    val currentIndex = itemRoutes.indexOf(currentRoute)
                    // The current route is not one of the tabs, such as a null route, so there is
                    // no neighbour to move to.
                    if (currentIndex < 0) return@awaitEachGesture
                    // A leftward swipe gives a negative dx and moves to the next tab. With
                    // threshold 100 px on "market" (index 1), dx = -120 leads to "news" (index 2).
                    val targetIndex = if (totalDx < 0f) currentIndex + 1 else currentIndex - 1
                    // There is no wrap-around. Swiping past "home" or "settings" gives an index of
                    // -1 or 4, which getOrNull turns into null.
                    val targetRoute = itemRoutes.getOrNull(targetIndex) ?: return@awaitEachGesture
                    navController.navigateTopLevel(targetRoute)
                }
            },
    ) {
        // 导航栏背景：轻透明，顶部圆角
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
                    shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
                )
        ) {
            // 顶部微弱分隔线
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 48.dp)
                    .offset(y = 0.dp)
                    .size(width = 60.dp, height = 0.5.dp)
                    .background(FundTrackerColors.Divider.copy(alpha = 0.5f))
                    .align(Alignment.TopCenter)
            )
        }
        // Drawn on top of the background Box, since the outer Box stacks its children.
        Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .padding(bottom = 2.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        items.forEach { item ->
            val isSelected = currentRoute == item.route
            // Remembered by position inside forEach; the item order is fixed, so each tab keeps
            // its own source. With indication = null, no ripple is drawn.
            val interactionSource = remember { MutableInteractionSource() }
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(interactionSource = interactionSource, indication = null) {
                        // A tap on the selected tab does not navigate and goes to onItemClick,
                        // which does nothing by default.
                        if (isSelected) onItemClick(item) else navController.navigateTopLevel(item.route)
                    }
                    .background(
                        if (isSelected) FundTrackerColors.PrimaryContainer.copy(alpha = 0.7f)
                        else Color.Transparent
                    )
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // One tint is shared by the icon and the label, so both change together on
                // selection.
                val tint = if (isSelected) FundTrackerColors.Primary else FundTrackerColors.TextTertiary
                Icon(
                    imageVector = if (isSelected) item.filledIcon else item.outlinedIcon,
                    contentDescription = stringResource(item.titleResId),
                    modifier = Modifier.size(22.dp),
                    tint = tint,
                )
                // The label uses the same string resource as the icon's content description.
                Text(
                    text = stringResource(item.titleResId),
                    color = tint,
                    fontSize = 10.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                )
            }
        }
    }
    }
}
