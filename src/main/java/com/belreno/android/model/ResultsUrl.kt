package com.belreno.android.model

/** Builds the web results link for a capture. */
object ResultsUrl {
    /**
     * Default host. A host with trailing slashes yields the same link, ending in /c/<captureId>/.
     */
    const val HOST = "https://results.example"

    /** The results page for a capture under [host]; trailing slashes on [host] are dropped. */
    fun forCapture(captureId: String, host: String = HOST): String =
        "${host.trimEnd('/')}/c/$captureId/"
}
