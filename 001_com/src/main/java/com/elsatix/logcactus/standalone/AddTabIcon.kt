package com.elsatix.logcactus.standalone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.elsatix.logcactus.presentation.logcat.compose.TextMuted

// Plus icon.
internal val AddTabIcon: @Composable RowScope.() -> Unit = {
    Icon(painterResource("logcactus/icons/toolbar/plus.svg"), null, Modifier.width(14.dp).height(14.dp), TextMuted)
}
