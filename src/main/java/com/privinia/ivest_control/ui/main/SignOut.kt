package com.privinia.ivest_control.ui.main

/** Why a session ended. */
enum class SignOut { SESSION_EXPIRED, LOGGED_OUT }
