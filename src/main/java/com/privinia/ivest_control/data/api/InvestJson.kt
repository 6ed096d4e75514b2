/*
 * The one Json configuration for the server's bodies and the widget snapshot. Unknown keys are
 * skipped, because the server may add fields; absent keys take the DTO defaults. Defaults are
 * written out, nulls are left out, so an optional field that is not set is not sent.
 */
package com.privinia.ivest_control.data.api

import kotlinx.serialization.json.Json

val investJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
}
