/*
 * The app's start in its host, Robolectric: Android starts App, then MainActivity; this waits until
 * the server list has arrived and prints what the home screen shows. The device's storage (the
 * app's data folder) is kept in target/device between starts. Run it with the README's command.
 */
package com.galriria.vpn

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.galriria.vpn.core.VpnManager
import com.galriria.vpn.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi", shadows = [ShadowTun::class])
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val device = File("target/device")
        val data = App.instance.dataDir
        device.takeIf { it.exists() }?.copyRecursively(data, overwrite = true)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(30_000) {
                VpnManager.selected.value != null ||
                    compose.onAllNodesWithText("Dismiss and continue").fetchSemanticsNodes().isNotEmpty()
            }
            compose.waitForIdle()
            println("---- home screen ----")
            compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts().forEach(::println)
        }
        data.copyRecursively(device, overwrite = true)
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } +
            children.flatMap { it.texts() }
}
