/*
 * Two JUnit rules and a screenshot helper shared by the test classes. In a RuleChain their
 * before() runs outer first. StandInsRule starts the StandIns servers and
 * FreshAndroidViewModelFactory clears the factory's cached instance, both before any ViewModel or
 * activity exists. saveView renders any laid-out view into a PNG under target/screenshots.
 */
package com.example.fundtracker

import androidx.lifecycle.ViewModelProvider
import com.example.fundtracker.stubs.StandIns
import org.junit.rules.ExternalResource

/**
 * AndroidViewModelFactory keeps the first Application it saw in a static (_instance). Robolectric gives every test a
 * new Application but keeps the class loaded, so without this an AndroidViewModel in the second test of a JVM gets the
 * first test's Application (and its SharedPreferences). Clear it before each test.
 */
class FreshAndroidViewModelFactory : ExternalResource() {
    override fun before() {
        // Reflection sets the private static _instance to null, so the next getInstance builds a
        // factory bound to the Application it is given. getDeclaredField throws
        // NoSuchFieldException if the field is not there.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply {
            isAccessible = true
            set(null, null)
        }
    }
}

/**
 * Starts the stand-ins of stubs/server (once per JVM) before each test, so the app's unchanged clients reach them.
 * Use it as a @get:Rule, or as a @ClassRule when a class builds clients before its first test.
 */
class StandInsRule : ExternalResource() {
    /**
     * This runs before every test and relies on StandIns.start to start the servers only once per
     * JVM.
     */
    override fun before() = StandIns.start()
}

/** Draws a view into a bitmap (real pixels only in Robolectric's NATIVE graphics mode) and saves it as a PNG. */
fun saveView(view: android.view.View, name: String): java.io.File {
    // createBitmap throws IllegalArgumentException when the view is not laid out and its width or
    // height is zero.
    val bitmap = android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)
    view.draw(android.graphics.Canvas(bitmap))
    val file = java.io.File(java.io.File("target/screenshots").apply { mkdirs() }, "$name.png")
    // PNG is lossless, so the quality of 100 has no effect; use closes the stream once the bitmap
    // is written.
    file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    println("screenshot: ${file.path} (${bitmap.width}x${bitmap.height})")
    return file
}
