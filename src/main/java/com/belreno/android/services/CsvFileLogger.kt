package com.belreno.android.services

import com.belreno.android.model.CsvRow
import com.belreno.android.model.CsvSerializer

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

/**
 * Append-only CSV logger with a stable header. Flushes after each row
 * so the file is durable at any interrupt point.
 */
class CsvFileLogger(private val file: File) : AutoCloseable {

    private var closed = false
    private val writer = BufferedWriter(FileWriter(file, /* append = */ true))

    init {
        // The header is written only to an empty file, so reopening an existing log never repeats
        // it.
        if (file.length() == 0L) {
            writer.write(CsvSerializer.header())
            writer.flush()
        }
    }

    @Synchronized
    fun log(row: CsvRow) {
        // Rows logged after close are dropped rather than written to a closed writer.
        if (closed) return
        writer.write(CsvSerializer.row(row))
        writer.flush()
    }

    @Synchronized
    override fun close() {
        // A repeat close does nothing.
        if (closed) return
        closed = true
        writer.flush()
        writer.close()
    }
}
