/*
 * Holds the server URL dialog's environment and its editable text.
 */
package com.privinia.ivest_control.ui.login

import com.privinia.ivest_control.data.settings.ServerEnv

data class UrlDialog(val env: ServerEnv, val text: String)
