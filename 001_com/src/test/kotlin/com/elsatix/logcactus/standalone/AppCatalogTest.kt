/*
 * Checks how AppCatalog labels and iconises the packages it lists for EMU. It starts from an
 * emptied icon cache under ~/.logcactus/app-icons and compares results with and without a working
 * aapt2.
 */
package com.elsatix.logcactus.standalone

import java.nio.file.Files
import java.nio.file.Paths
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

// Surefire points logcactus.adb.path and logcactus.aapt2.path at stubs/adb and stubs/aapt2.
class AppCatalogTest {
    private val cache = Paths.get(System.getProperty("user.home"), ".logcactus", "app-icons")
    private val labels = mapOf("com.example.app" to "Example App", "com.example.widget" to "Widget Lab")

    /**
     * Results for a package may arrive more than once, labels before icons. Each later AppInfo
     * replaces the earlier one, so the map holds the last result per package.
     */
    private fun resolve(): Map<String, AppInfo> {
        val catalog = AppCatalog()
        val apps = linkedMapOf<String, AppInfo>()
        catalog.resolveAll(EMU, catalog.listPackages(EMU)) { apps[it.packageName] = it } // icons come after labels
        return apps
    }

    @Test
    fun listedAppsGetTheirLabelsAndIcons() {
        // The cache is removed so labels and icons come from the device and aapt2, not from
        // earlier runs.
        cache.toFile().deleteRecursively()
        val apps = resolve()
        assertEquals(labels, apps.mapValues { it.value.label })
        // Every resolved app needs an icon file that ImageIO can decode.
        for (app in apps.values) assertNotNull(ImageIO.read(assertNotNull(app.iconFile, app.packageName).toFile()), app.packageName)
    }

    @Test
    fun withoutAapt2LabelsComeFromTheCacheElseThePackageName() {
        cache.toFile().deleteRecursively()
        Files.createDirectories(cache)
        Files.writeString(cache.resolve("labels.properties"), "com.example.app=Example App\n")
        // setProperty returns the previous value, which finally restores. A path that does not
        // exist leaves no aapt2. Labels then come from labels.properties, which knows only
        // com.example.app, so the widget falls back to its package name and neither app gets an
        // icon.
        val aapt2 = System.setProperty("logcactus.aapt2.path", "/nonexistent/aapt2")
        try {
            assertEquals(
                mapOf("com.example.app" to ("Example App" to null), "com.example.widget" to ("com.example.widget" to null)),
                resolve().mapValues { it.value.label to it.value.iconFile },
            )
        } finally {
            System.setProperty("logcactus.aapt2.path", aapt2)
        }
    }
}
