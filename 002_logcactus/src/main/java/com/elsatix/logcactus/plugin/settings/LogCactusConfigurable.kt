/*
 * Builds the LogCactus settings page, binding each checkbox to a property of the project's
 * LogcatSettings state. After the platform writes the edited values back into that state, the page
 * pushes them to ViewOptions so that open views update.
 */
package com.elsatix.logcactus.plugin.settings

import com.elsatix.logcactus.plugin.LogcatSettings
import com.elsatix.logcactus.plugin.ViewOptions
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel

/**
 * Settings page for LogCactus. The options bind directly to the [LogcatSettings] state via the
 * Kotlin UI DSL.
 */
class LogCactusConfigurable(private val project: Project) :
    BoundSearchableConfigurable("LogCactus", "com.elsatix.logcactus.settings") {

    override fun createPanel(): DialogPanel {
        // The state object is read once; bindSelected then reads and writes its properties
        // directly, so the form shows and edits this same instance.
        val s = LogcatSettings.getInstance(project).state
        return panel {
            group("Log format") {
                row { checkBox("Show timestamp").bindSelected(s::showTimestamp) }
                row { checkBox("Show process id").bindSelected(s::showPid) }
                row { checkBox("Show tag").bindSelected(s::showTag) }
                row { checkBox("Show application id").bindSelected(s::showPackage) }
                row { checkBox("Hide repeated tags").bindSelected(s::hideRepeatedTags) }
            }
            group("Behaviour") {
                row { checkBox("Soft-wrap long lines").bindSelected(s::softWrap) }
                row { checkBox("Fold stack traces").bindSelected(s::foldStacks) }
                row { checkBox("Auto-expand JSON and Intent").bindSelected(s::autoExpandJson) }
                row { checkBox("Auto-expand long URLs").bindSelected(s::autoExpandUrls) }
            }
        }
    }

    /** Push the (already-bound) values onto the live views right away. */
    override fun apply() {
        // Must run first: it copies the checkbox values into the state, and syncFromSettings would
        // otherwise read the old values.
        super.apply()
        ViewOptions.getInstance(project).syncFromSettings()
    }
}
