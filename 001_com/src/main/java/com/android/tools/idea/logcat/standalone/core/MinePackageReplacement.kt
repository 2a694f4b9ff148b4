/*
 * Replaces every regex match, whatever its text, with one fixed package-filter term for the given
 * package.
 */
package com.android.tools.idea.logcat.standalone.core

private class MinePackageReplacement(private val minePackage: String) : (MatchResult) -> CharSequence {
        override fun invoke(match: MatchResult): CharSequence {
            return "package=:$minePackage"
        }
    }
