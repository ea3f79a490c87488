/*
 * Extension that hands content-URI file-name lookup to resolveDisplayName.
 */
package com.dradatro.sitebridge

import android.content.ContentResolver
import android.net.Uri

internal suspend fun MainViewModel.resolveFileName(resolver: ContentResolver, uri: Uri): String? =
    resolveDisplayName(resolver, uri)
