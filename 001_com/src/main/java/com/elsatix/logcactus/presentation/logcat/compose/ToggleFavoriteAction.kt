package com.elsatix.logcactus.presentation.logcat.compose

// Click handler in a history row — toggles favorite state for that query.
private class ToggleFavoriteAction(
    private val ui: ComposeUiBridge,
    private val item: String
) : () -> Unit {
  override fun invoke() {
    ui.toggleFavorite(item)
  }
}
