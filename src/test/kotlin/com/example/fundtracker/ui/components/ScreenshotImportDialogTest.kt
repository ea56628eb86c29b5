/*
 * Drives ScreenshotImportDialog, wired to a FundViewModel's state and callbacks, through a whole
 * candidate flow. Pasted holding text yields two candidates. The test toggles one and then selects
 * all, renames the one without a code and picks a search hit, edits the other's amount and imports
 * it alone, then imports the rest. The chained rules have order 0 and so wrap the compose rule,
 * which means the host activity is registered before the compose rule launches it. Model state is
 * polled with awaitUntil, and what the UI shows is polled with compose.waitUntil.
 */
package com.example.fundtracker.ui.components

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.fundtracker.FreshAndroidViewModelFactory
import com.example.fundtracker.StandInsRule
import com.example.fundtracker.advance
import com.example.fundtracker.awaitUntil
import com.example.fundtracker.newViewModel
import com.example.fundtracker.ui.ComposeHostActivityRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The screenshot import's candidate dialog as FundTrackerApp shows it: select, select all, name search and pick, edit,
 * import one row, then import the rest into the portfolio.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenshotImportDialogTest {
    @get:Rule(order = 0)
    val rules: RuleChain = RuleChain.outerRule(StandInsRule()).around(FreshAndroidViewModelFactory()).around(ComposeHostActivityRule())

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun candidatesAreSelectedEditedSearchedAndImported() {
        val model = newViewModel()
        // Two items: the first has code 000001, and the second has an empty code, so it needs the
        // name search below before it can be held.
        model.importPastedHoldingText("""{"items":[{"n":"华夏成长混合","c":"000001","a":1000},{"n":"易方达","c":"","a":2000}]}""")
        // The dialog must be open and loading finished before content is set, or the candidate
        // list may not be filled yet.
        awaitUntil { model.showScreenshotImportDialog.value && !model.loading.value }
        compose.setContent {
            // The dialog is composed only while the model's flag is set, so the final bulk import
            // removes it from the tree.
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
        }
        // Clicking the first toggleable node must leave one of the two candidates selected.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onNodeWithText("已选 1/2").assertExists()
        compose.onNodeWithText("\u5168\u9009").performClick()
        compose.onNodeWithText("已选 2/2").assertExists()

        // The second candidate's name field is found by its current text; replacing that text goes
        // to onNameChange, which starts a name search.
        compose.onNode(hasSetTextAction() and hasText("易方达")).performTextReplacement("易方达消费")
        // Lets 400 ms of test time pass after the edit, so the search that the name change
        // triggers can run before the wait below.
        advance(400)
        // Search results arrive asynchronously, so this polls for up to 30 seconds until the
        // matching fund name is listed.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("易方达消费行业股票")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("易方达消费行业股票").performClick()
        // Picking the result writes its code into candidate 1, the one that started with an empty
        // code.
        compose.runOnIdle { assertEquals("110022", model.screenshotImportCandidates[1].code) }

        // The first candidate's amount field is matched by its text 1000 and set to 1500, so the
        // import must store 1500 and not the pasted amount.
        compose.onNode(hasSetTextAction() and hasText("1000")).performTextReplacement("1500")
        // The first node with this text runs the single import for the first row, as the check on
        // 000001 below shows.
        compose.onAllNodes(hasText("\u5bfc\u5165"))[0].performClick()
        // A single import removes its row, which leaves one candidate.
        awaitUntil { model.screenshotImportCandidates.size == 1 && !model.loading.value }
        assertEquals(1500.0, model.getHolding("000001")!!.currentValue, 1e-6)

        // With one candidate left, the bulk button's label counts 1. Pressing it imports the rest
        // and closes the dialog.
        compose.onNodeWithText("导入 1 条").performClick()
        awaitUntil { !model.showScreenshotImportDialog.value && !model.loading.value }
        // The second candidate is held under the code picked from the search, with its pasted
        // amount of 2000.
        assertEquals(2000.0, model.getHolding("110022")!!.currentValue, 1e-6)
        assertFalse(model.screenshotImportCandidates.any())
    }
}
