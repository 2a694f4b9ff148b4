package com.elsatix.logcactus.presentation.logcat.compose

/** Toggles the current query as a favorite. */
internal class FavoriteAction(private val ui: ComposeUiBridge) : () -> Unit {
    override fun invoke() = ui.toggleFavorite(ui.query)
}
