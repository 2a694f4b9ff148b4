// Stand-in for IntelliJ's VirtualFile (a file by its path) and VirtualFileWrapper (a chosen save target).
package com.intellij.openapi.vfs

import java.io.File

class VirtualFile(val path: String)

class VirtualFileWrapper(val file: File)
