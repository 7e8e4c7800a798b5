package com.belreno.android.services

import kotlin.random.Random

/**
 * One fixed 1 MiB random block reused for every upload, instead of
 * generating a buffer per request.
 */
internal val UPLOAD_RANDOM_BLOCK: ByteArray by lazy { Random.nextBytes(1_048_576) }
