/*
 * Reads a content URI fully into memory on the IO dispatcher, giving null when no stream opens.
 */
package com.dradatro.sitebridge

import android.content.ContentResolver
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readDocumentBytes(resolver: ContentResolver, uri: Uri): ByteArray? =
    withContext(Dispatchers.IO) {
        resolver.openInputStream(uri)?.use { it.readBytes() }
    }
