package io.zenteria.zenteria

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the app under Robolectric, its hosts' part played, through the steps given as
 * -Dsteps="STEP; STEP; ...": call METHOD A,B,... | save KEY VALUE | fire | tap N | boot.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = launch()
        for (step in System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $step")
            val words = step.split(" ", limit = 3)
            when (words[0]) {
                "call" -> println(activity.call(words[1], *(words.getOrNull(2)?.split(",") ?: listOf()).toTypedArray()))
                "save" -> save(words[1], words.getOrElse(2) { "" })
                "fire" -> fire()
                "tap" -> tap(words[1].toInt())
                "boot" -> boot()
                else -> println("unknown step: ${words[0]}")
            }
            alarms().forEach { println("  alarm at ${it.triggerAtMs / 1000}, every ${it.intervalMs} ms, id ${it.id}") }
            notifications().forEach { n -> println("  notification ${n.title}: ${n.actions.map { it.title }}") }
        }
    }
}
