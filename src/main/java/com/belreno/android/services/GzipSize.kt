/*
 * Returns the gzip size of the bytes, counted after use closes the stream and writes its trailer.
 */
package com.belreno.android.services

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

internal fun gzipSize(bytes: ByteArray): Long {
    val out = ByteArrayOutputStream()
    GZIPOutputStream(out).use { it.write(bytes) }
    return out.size().toLong()
}
