/*
 * Provides small file helpers for audio: deletion and length lookup that tolerate a null path,
 * temporary file creation under a directory, and stream copying.
 */
package com.ll100.leaf.common

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object AudioStore {

    fun deleteFile(path: String?) {
        path ?: return
        deleteFile(File(path))
    }

    fun deleteFile(file: File) {
        if (file.exists()) {
            file.delete()
        }
    }

    fun getFileLength(path: String?): Long {
        // A null path reports 0, the same value File.length gives for a missing file.
        path ?: return 0
        val file = File(path)
        return file.length()
    }

    fun createFile(suffix: String, dir: File): File {
        dir.mkdirs()
        // Creates the directory first so createTempFile can succeed; names start with leaf- and
        // end with the suffix.
        return File.createTempFile("leaf-", suffix, dir)
    }

    @Throws(IOException::class)
    fun copyStream(input: InputStream, output: OutputStream) {
        // Both streams are closed only after a successful copy; if copyTo throws, neither is
        // closed here.
        input.copyTo(output)
        input.close()
        output.close()
    }
}
