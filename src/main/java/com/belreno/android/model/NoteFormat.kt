/*
 * Reads and writes space-separated key=value notes: token finds a key's value, and value quotes a
 * value for writing.
 */
package com.belreno.android.model

/** Space-joined key=value notes format. */
object NoteFormat {
    /**
     * Returns the text after the first '=' of the first space-separated token starting with key=,
     * or null when none matches.
     */
    fun token(notes: String, key: String): String? =
        notes.split(' ').firstOrNull { it.startsWith("$key=") }?.substringAfter('=')

    /**
     * Quotes the value when it holds a space or a double quote, escaping quotes with a backslash,
     * so a"b becomes "a\"b".
     */
    fun value(value: String): String {
        val escaped = value.replace("\"", "\\\"")
        return if (value.contains(" ") || escaped != value) "\"$escaped\"" else value
    }
}
