package com.privinia.ivest_control.ui.portfolio

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the picked file on the IO dispatcher; a failed read is reported as a file error.
internal suspend fun CoroutineScope.pickTokenFile(
    vm: AddPortfolioViewModel, context: Context, uri: Uri,
) {
    // Any exception thrown by readTokenFile becomes null here instead of propagating.
    val parsed = withContext(Dispatchers.IO) {
        runCatching { readTokenFile(context, uri) }.getOrNull()
    }
    // These view-model calls run after withContext returns, on the caller's dispatcher, not IO.
    if (parsed == null) {
        vm.onFileError()
    } else {
        vm.onFilePicked(parsed.first, parsed.second)
    }
}
