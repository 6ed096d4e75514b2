package com.privinia.ivest_control.data.repo

import android.content.Context
import coil3.ImageLoader
import coil3.Uri
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okio.Path.Companion.toOkioPath
import java.io.IOException

/**
 * Логотипы с сервера по пути `/logos/<имя>.png` (Coil). Запросы к чужим хостам
 * завершаются ошибкой.
 */
object Logos {
    private val PATH = Regex("^/logos/[A-Za-z0-9_-]{1,80}\\.png$")

    /** Полный URL логотипа; пустая строка, если путь null или не подходит под [PATH]. */
    fun urlFor(baseUrl: String, path: String?): String =
        if (path.isNullOrEmpty() || !PATH.matches(path)) "" else baseUrl.trimEnd('/') + path

    /** true ⟺ URL на той же схеме, хосте и порту, что и сервер, под `/logos/`, без userinfo и query. */
    fun isAllowed(url: String?, baseUrl: String? = source?.serverUrl): Boolean {
        val raw = url?.toHttpUrlOrNull() ?: return false
        val base = baseUrl?.toHttpUrlOrNull() ?: return false
        val prefix = base.encodedPath.trimEnd('/')
        return raw.scheme == base.scheme &&
            raw.host == base.host &&
            raw.port == base.port &&
            raw.username.isEmpty() &&
            raw.password.isEmpty() &&
            raw.query == null &&
            raw.encodedPath.startsWith("$prefix/logos/") &&
            PATH.matches(raw.encodedPath.removePrefix(prefix))
    }

    /** Текущий источник адреса сервера и токена. */
    @Volatile var source: LogoSource? = null

    /** ImageLoader с allowlist-перехватчиком, кэшем в памяти и на диске. */
    fun imageLoader(context: Context, http: OkHttpClient): ImageLoader {
        val client = http.newBuilder()
            .addInterceptor { chain ->
                val url = chain.request().url.toString()
                if (!isAllowed(url)) throw IOException("logo host not allowed")
                // Per-request (читается свежий токен/сервер): userinfo/query в url запрещены
                // allowlist'ом выше, так что Authorization не утечёт на чужой хост.
                val token = source?.logoAccess()
                val req = if (token.isNullOrEmpty()) chain.request()
                    else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                chain.proceed(req)
            }
            .build()
        return ImageLoader.Builder(context)
            .components { add(OkHttpNetworkFetcherFactory(callFactory = { client }), Uri::class) }
            .memoryCache { MemoryCache.Builder().maxSizePercent(context, 0.10).build() }
            .diskCache {
                DiskCache.Builder()
                    .directory(context.cacheDir.resolve("logos").toOkioPath())
                    .maxSizeBytes(20L shl 20)
                    .build()
            }
            .build()
    }
}
