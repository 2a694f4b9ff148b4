package com.android.tools.idea.logcat.standalone.core

/** Replaces a matched "mine" token with a package filter for [minePackage]. */
private class MinePackageReplacer(
    private val minePackage: String,
) : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        return "package=:$minePackage"
    }
}
