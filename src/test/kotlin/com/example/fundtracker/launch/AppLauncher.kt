/*
 * Runs the app outside the test suite. main chooses Robolectric's native graphics mode when a
 * native library for this OS and architecture is on the classpath, runs LaunchApp through
 * JUnitCore and exits with its outcome. LaunchApp's rule chain clears the cached ViewModel factory
 * and starts the StandIns servers before the compose rule opens MainActivity. Each wait advances
 * the main looper in 100 ms ticks matched by 100 ms real sleeps, so delayed work and network
 * threads progress together.
 */
package com.example.fundtracker.launch

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.fundtracker.FreshAndroidViewModelFactory
import com.example.fundtracker.MainActivity
import com.example.fundtracker.StandInsRule
import com.example.fundtracker.saveView
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Starts the app as its users do, outside the test suite: a headless Robolectric device runs MainActivity against the
 * stand-ins of stubs/ (started first, with the JVM settings that point the app at them), then takes the steps given in
 * -Dapp.steps (comma separated): a plain text clicks the node showing it (or described by it), `type:TEXT` types into
 * the first text field of the topmost window, `wait:TEXT` waits until the text shows. The device's clock runs with
 * real time, so the app's delays and background refreshes happen as on a phone. After each step it prints the
 * screen's text, and where Robolectric's native graphics runtime loads it saves target/screenshots/launch-N.png.
 * Its name does not match Surefire's test patterns, so `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h720dp-xhdpi")
class LaunchApp {
    /**
     * Created outside the chain and placed innermost, so the activity launches only after the
     * factory reset and once the servers are up.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshAndroidViewModelFactory()).around(StandInsRule()).around(compose)

    @Test
    fun run() {
        // Blank entries from stray or trailing commas are dropped. With no property set, the run
        // only prints the start screen.
        val steps = System.getProperty("app.steps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        settle()
        show(0, "start")
        steps.forEachIndexed { i, step ->
            when {
                step.startsWith("type:") -> {
                    // When a dialog is open, the field is looked up inside it, because the screen
                    // underneath may have text fields that would otherwise come first.
                    val inDialog = compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty()
                    val field = if (inDialog) hasSetTextAction() and hasAnyAncestor(isDialog()) else hasSetTextAction()
                    compose.onAllNodes(field).onFirst().performTextInput(step.removePrefix("type:"))
                }
                step.startsWith("wait:") -> awaitShown(step.removePrefix("wait:"))
                else -> {
                    // A click step first waits for its text, then clicks the first match in the
                    // unmerged tree, so text inside a merged row is still found.
                    awaitShown(step)
                    compose.onAllNodes(named(step), useUnmergedTree = true).onFirst().performClick()
                }
            }
            // Each step is followed by a settle, then printed as step i + 1, because step 0 is the
            // start screen.
            settle()
            show(i + 1, step)
        }
    }

    /**
     * Matches a substring of either the text or the content description, so a step can give just
     * part of a label.
     */
    private fun named(text: String) = hasText(text, substring = true) or hasContentDescription(text, substring = true)

    /**
     * Polls for up to 15 s. Every poll ticks the clock first; otherwise delayed work that would
     * show the text never runs.
     */
    private fun awaitShown(text: String) = compose.waitUntil(TIMEOUT_MS) {
        tick()
        compose.onAllNodes(named(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Moves the main looper's clock on with real time, running what falls due. */
    private fun tick() {
        // The real sleep gives background threads time. idleFor then moves the paused looper clock
        // by the same 100 ms, so both clocks advance together.
        Thread.sleep(TICK_MS)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS))
    }

    /** Lets the app's background loading (network on IO, state on the main looper) finish before reading the screen. */
    private fun settle() {
        // 20 ticks of 100 ms give 2 s of both real and looper time, after which waitForIdle lets
        // Compose finish recomposing.
        repeat(SETTLE_TICKS) { tick() }
        compose.waitForIdle()
    }

    private fun show(step: Int, what: String) {
        println("=== step $step: $what")
        // Each window, dialogs included, has its own semantics root, so all roots are walked.
        // distinct drops text repeated within one root.
        val roots = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
        roots.forEach { root -> texts(root).distinct().forEach { println("  $it") } }
        // Drawing gives real pixels only in NATIVE mode, so saving is skipped in any other mode.
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            saveView(compose.activity.window.decorView.rootView, "launch-$step")
            // A showing dialog has its own window, so it is saved separately from the activity's
            // decor view.
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { saveView(it.window!!.decorView, "launch-$step-dialog") }
        }
    }

    private fun texts(node: SemanticsNode): List<String> {
        // Takes the editable text and the text parts joined by spaces, dropping blanks. Children
        // follow their parent, so the list comes out in tree order.
        val own = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.EditableText)?.text,
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        ).filter { it.isNotBlank() }
        return own + node.children.flatMap(::texts)
    }

    private companion object {
        const val TIMEOUT_MS = 15_000L
        const val TICK_MS = 100L
        const val SETTLE_TICKS = 20
    }
}

object AppLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        // Native graphics (real pixels, PNGs) only where the native runtime ships a library for this machine.
        val os = System.getProperty("os.name").lowercase().let { if ("mac" in it) "mac" else if ("win" in it) "windows" else "linux" }
        val arch = System.getProperty("os.arch").let { if (it == "amd64") "x86_64" else it }
        // A graphics mode already set on the command line is kept. Otherwise NATIVE is chosen only
        // when the classloader finds native/<os>/<arch>/, with os.name reduced to mac, windows or
        // linux and amd64 renamed x86_64.
        if (System.getProperty("robolectric.graphicsMode") == null &&
            AppLauncher::class.java.classLoader.getResources("native/$os/$arch/").hasMoreElements()
        ) {
            System.setProperty("robolectric.graphicsMode", "NATIVE")
        }
        // JUnitCore runs LaunchApp as an ordinary test, and failures go to stderr with their stack
        // traces. The exit code of 0 or 1 lets a calling script check the run.
        val result = JUnitCore.runClasses(LaunchApp::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        println(if (result.wasSuccessful()) "app run OK" else "app run FAILED")
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
