/*
 * Builds the Compose shell around one FundViewModel. It has a Scaffold whose top bar, bottom bar,
 * snackbar and floating actions are chosen from the current navigation route, and a NavHost that
 * maps each route to its screen. The route pattern of the current back stack entry drives these
 * choices, so a new route needs both a flag here and a NavHost entry. System pickers for
 * screenshots and CSV backups are registered here and passed to the settings screen as plain
 * callbacks, and their results go back into the model. The screenshot import and update dialogs
 * appear whenever the model's state flags say so.
 */
package com.example.fundtracker.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarHost
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.fundtracker.FundViewModel
import com.example.fundtracker.R
import com.example.fundtracker.ui.components.FundTopAppBar
import com.example.fundtracker.ui.components.ScreenshotImportDialog
import com.example.fundtracker.ui.navigation.BottomNavItem
import com.example.fundtracker.ui.navigation.BottomNavigation
import com.example.fundtracker.ui.navigation.isTopLevelRoute
import com.example.fundtracker.ui.navigation.pageSwipeNavigation
import com.example.fundtracker.ui.screens.FundDetailScreen
import com.example.fundtracker.ui.screens.HomeFloatingActions
import com.example.fundtracker.ui.screens.HomeScreen
import com.example.fundtracker.ui.screens.MarketScreen
import com.example.fundtracker.ui.screens.NewsScreen
import com.example.fundtracker.ui.screens.NewsWebScreen
import com.example.fundtracker.ui.screens.SettingsScreen
import com.example.fundtracker.ui.screens.WebContentType
import com.example.fundtracker.ui.screens.AppUpdateDialog
import com.example.fundtracker.ui.screens.AboutAppScreen

@Composable
fun FundTrackerApp(model: FundViewModel) {
    val context = LocalContext.current
    val navController = rememberNavController()
    val scaffoldState = rememberScaffoldState()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // destination.route is the registered pattern, not the filled-in path, which is why the checks
    // below compare against templates such as "fund_detail/{fundCode}". Before any back stack
    // entry exists, the Home route is assumed.
    val currentRoute = backStackEntry?.destination?.route ?: BottomNavItem.Home.route
    val isTopLevel = isTopLevelRoute(currentRoute)
    val isFundDetailRoute = currentRoute == "fund_detail/{fundCode}"
    val isNewsWebRoute = currentRoute == "news_web/{encodedUrl}"
    val isFundWebRoute = currentRoute == "fund_web/{encodedUrl}"
    val isStockWebRoute = currentRoute == "stock_web/{encodedUrl}"
    val isIndexWebRoute = currentRoute == "index_web/{encodedUrl}"
    val isAboutRoute = currentRoute == "about_app"
    val isWebRoute = isNewsWebRoute || isFundWebRoute || isStockWebRoute || isIndexWebRoute
    // This is read from whatever entry is current. On routes without a fundCode argument it is the
    // empty string, and it is only used when isFundDetailRoute holds.
    val fundCode = backStackEntry?.arguments?.getString("fundCode").orEmpty()
    val currentFund = if (isFundDetailRoute) model.getFund(fundCode) else null
    // This also gates the snackbar effect below, so messages are only shown while a top bar is on
    // screen.
    val showTopBar = isTopLevel || isFundDetailRoute || isWebRoute || isAboutRoute
    // Reading .value during composition subscribes this function to these model states, so the
    // dialogs and the snackbar recompose when they change.
    val userMessage = model.userMessage.value
    val availableUpdate = model.availableUpdate.value
    val updateDownloading = model.updateDownloading.value
    val updateInAppInstallEnabled = model.updateInAppInstallEnabled.value
    // Held here rather than inside HomeScreen so the floating action button, which sits outside
    // the NavHost, can open the dialog. HomeScreen gets the value plus a setter.
    var showFundSearchDialog by remember { mutableStateOf(false) }
    // Per-tab counters, bumped on each bottom navigation click
    var homeTabTrigger by remember { mutableStateOf(0) }
    var marketTabTrigger by remember { mutableStateOf(0) }
    var newsTabTrigger by remember { mutableStateOf(0) }
    var settingsTabTrigger by remember { mutableStateOf(0) }

    // Activity result launchers must be registered on every composition. Two separate picker
    // launchers let each result reach a different model import method.
    val screenshotImportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            model.importHoldingScreenshot(uri)
        }
    }
    val aiScreenshotImportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            model.importHoldingScreenshotWithAi(uri)
        }
    }
    // The chosen document is read whole as UTF-8 text, and use closes the reader. The contents
    // then go to importBackupCsv.
    val importBackupLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The try also wraps importBackupCsv, so an exception from the model is reported the same
        // way as a read failure.
        try {
            val content = context.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            if (content != null) {
                model.importBackupCsv(content)
            } else {
                model.showUserMessage("")
            }
        } catch (e: Exception) {
            model.showUserMessage("")
        }
    }

    // The enabled flag is read when the callback runs, not when it is created, so a setting change
    // takes effect on the next tap without rebuilding the lambda.
    val onImportScreenshot: () -> Unit = {
        if (model.screenshotImportEnabled.value) {
            screenshotImportLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        } else {
            model.showUserMessage("")
        }
    }
    val onImportScreenshotWithAi: () -> Unit = {
        if (model.aiScreenshotImportEnabled.value) {
            aiScreenshotImportLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        } else {
            model.showUserMessage("")
        }
    }
    // OpenDocument filters by MIME type. The list is broad so that files whose provider reports
    // any of these types can be picked, and the parser then decides whether the content is valid.
    val onImportBackup: () -> Unit = {
        importBackupLauncher.launch(
            arrayOf(
                "text/*",
                "text/csv",
                "application/csv",
                "application/vnd.ms-excel",
                "application/octet-stream"
            )
        )
    }

    // The dialog stays composed while the model's flag is true. Dismissal and import completion
    // are left to the model methods passed in.
    if (model.showScreenshotImportDialog.value) {
        ScreenshotImportDialog(
            candidates = model.screenshotImportCandidates,
            importing = model.loading.value,
            searchResults = model.nameSearchResultsMap,
            searchingStates = model.nameSearchLoadingMap,
            onToggle = model::setScreenshotCandidateSelected,
            onCandidateEdited = model::updateScreenshotCandidate,
            onSelectAll = model::setAllScreenshotCandidatesSelected,
            onImportSingle = model::importSingleScreenshotCandidate,
            onImport = model::confirmScreenshotImport,
            onDismiss = model::dismissScreenshotImportDialog,
            onNameChange = model::onNameSearchQueryChanged,
            onSearchResultPicked = model::onNameSearchResultSelected
        )
    }

    // Both the flag and a non-null update are required, so a set flag with no update data draws
    // nothing.
    if (model.showUpdateDialog.value && availableUpdate != null) {
        AppUpdateDialog(
            availableUpdate.versionName,
            availableUpdate.title,
            availableUpdate.notes,
            availableUpdate.force,
            updateDownloading,
            updateInAppInstallEnabled,
            model::downloadAndInstallUpdate,
            model::openUpdateDownloadPage,
            model::dismissUpdateDialog
        )
    }

    // Keyed on both values, so a message that arrived while showTopBar was false is shown once a
    // top bar appears. showSnackbar suspends until the snackbar goes away, and only then is the
    // message consumed. A new message restarts the effect and cancels the old snackbar.
    LaunchedEffect(userMessage, showTopBar) {
        if (userMessage != null && showTopBar) {
            scaffoldState.snackbarHostState.showSnackbar(userMessage)
            model.consumeUserMessage()
        }
    }

    // Leaving Home closes the search dialog, so it does not reopen the next time Home is shown.
    LaunchedEffect(currentRoute) {
        if (currentRoute != BottomNavItem.Home.route) {
            showFundSearchDialog = false
        }
    }

    Scaffold(
        modifier = Modifier,
        scaffoldState = scaffoldState,
        topBar = {
            when {
                // The first matching branch wins. The index web route is matched before the
                // generic isWebRoute branch, so it never reaches that branch.
                isTopLevel -> FundTopAppBar(
                    title = stringResource(R.string.app_name)
                )
                // The title uses the fund's name, falls back to the code when the name is blank,
                // and uses the literal after ?: when getFund returns null.
                isFundDetailRoute -> FundTopAppBar(
                    title = currentFund?.name?.ifBlank { fundCode } ?: "",
                    navigationIcon = {
                        IconButton(onClick = { navController.popBackStack() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                )
                isIndexWebRoute -> FundTopAppBar(
                    title = "",
                    navigationIcon = {
                        IconButton(onClick = { navController.popBackStack() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                )
                isAboutRoute -> FundTopAppBar(
                    title = "",
                    navigationIcon = {
                        IconButton(onClick = { navController.popBackStack() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                )
                isWebRoute -> FundTopAppBar(
                    title = if (isFundWebRoute) "" else if (isStockWebRoute) "" else "",
                    navigationIcon = {
                        IconButton(onClick = { navController.popBackStack() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                )
                else -> Unit
            }
        },
        bottomBar = {
            if (isTopLevel) {
                // Only the clicked tab's counter changes. For example, tapping Market twice moves
                // marketTabTrigger from 0 to 2 and leaves the others untouched. Routes outside
                // these four match no branch and change nothing.
                BottomNavigation(navController) { item ->
                    when (item.route) {
                        BottomNavItem.Home.route -> homeTabTrigger += 1
                        BottomNavItem.Market.route -> marketTabTrigger += 1
                        BottomNavItem.News.route -> newsTabTrigger += 1
                        BottomNavItem.Settings.route -> settingsTabTrigger += 1
                    }
                }
            }
        },
        snackbarHost = { hostState -> SnackbarHost(hostState) },
        floatingActionButton = {
            FundFloatingActions(
                route = currentRoute,
                model = model,
                onShowFundSearchDialog = {
                    model.inputCode.value = ""
                    model.suggestions.clear()
                    showFundSearchDialog = true
                }
            )
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pageSwipeNavigation(navController, currentRoute)
        ) {
            // All transitions are None, so switching tabs or popping back swaps screens instantly
            // and does not interfere with the swipe handling on the surrounding Box.
            NavHost(
                navController = navController,
                startDestination = BottomNavItem.Home.route,
                modifier = Modifier.fillMaxSize(),
                enterTransition = { EnterTransition.None },
                exitTransition = { ExitTransition.None },
                popEnterTransition = { EnterTransition.None },
                popExitTransition = { ExitTransition.None }
            ) {
                composable(BottomNavItem.Home.route) {
                    HomeScreen(
                        navController,
                        model,
                        innerPadding,
                        homeTabTrigger,
                        showFundSearchDialog,
                        { showFundSearchDialog = it }
                    )
                }
                composable(BottomNavItem.Market.route) {
                    MarketScreen(
                        navController,
                        model,
                        innerPadding,
                        marketTabTrigger
                    )
                }
                // The article URL is encoded with Uri.encode so that its slashes and query
                // characters fit into the single {encodedUrl} path segment. The callback's second
                // argument is ignored.
                composable(BottomNavItem.News.route) {
                    NewsScreen(
                        model,
                        innerPadding,
                        newsTabTrigger,
                        { url, _ ->
                            navController.navigate("news_web/${Uri.encode(url)}")
                        }
                    )
                }
                composable(BottomNavItem.Settings.route) {
                    SettingsScreen(
                        navController,
                        model,
                        innerPadding,
                        settingsTabTrigger,
                        onImportScreenshot,
                        onImportScreenshotWithAi,
                        onImportBackup
                    )
                }
                composable(
                    route = "about_app"
                ) {
                    AboutAppScreen(
                        navController,
                        model,
                        innerPadding
                    )
                }
                // The four web routes share NewsWebScreen and differ only in the WebContentType
                // passed. The news route uses the screen's default.
                composable(
                    route = "news_web/{encodedUrl}"
                ) { entry ->
                    val url = entry.arguments?.getString("encodedUrl").orEmpty()
                    NewsWebScreen(
                        url, // Navigation has decoded the path argument already
                        innerPadding
                    )
                }
                composable(
                    route = "fund_web/{encodedUrl}"
                ) { entry ->
                    val url = entry.arguments?.getString("encodedUrl").orEmpty()
                    NewsWebScreen(
                        url,
                        innerPadding,
                        WebContentType.FUND_DETAIL
                    )
                }
                composable(
                    route = "stock_web/{encodedUrl}"
                ) { entry ->
                    val url = entry.arguments?.getString("encodedUrl").orEmpty()
                    NewsWebScreen(
                        url,
                        innerPadding,
                        WebContentType.STOCK_DETAIL
                    )
                }
                composable(
                    route = "index_web/{encodedUrl}"
                ) { entry ->
                    val url = entry.arguments?.getString("encodedUrl").orEmpty()
                    NewsWebScreen(
                        url,
                        innerPadding,
                        WebContentType.INDEX
                    )
                }
                // The code is taken from the entry's own arguments, not from the outer fundCode.
                // This stays correct for this entry while another destination becomes current.
                composable(
                    route = "fund_detail/{fundCode}"
                ) { entry ->
                    FundDetailScreen(
                        navController,
                        model,
                        entry.arguments?.getString("fundCode").orEmpty(),
                        innerPadding
                    )
                }
            }
        }
    }
}

/**
 * Picks the floating actions by route. Only the Home route gets any, and every other route
 * composes nothing, so the Scaffold shows no button there.
 */
@Composable
private fun FundFloatingActions(
    route: String,
    model: FundViewModel,
    onShowFundSearchDialog: () -> Unit
) {
    when (route) {
        // Privacy button visibility and the hidden-amounts state are read from the model on each
        // composition, and the toggle goes straight to the model.
        BottomNavItem.Home.route -> HomeFloatingActions(
            showPrivacyButton = model.showHomePrivacyButton.value,
            amountsHidden = model.homeAmountsHidden.value,
            onShowFundSearchDialog = onShowFundSearchDialog,
            onToggleAmountsHidden = model::toggleHomeAmountsHidden
        )
    }
}
