/*
 * Session is exactly one of three cases: still checking, needing login with an email, message and
 * tone (default DOWN), or ready with a user.
 */
package com.privinia.ivest_control.ui.main

import com.privinia.ivest_control.data.dto.UserDto
import com.privinia.ivest_control.domain.format.Tone

sealed interface SessionState {
    data object Checking : SessionState
    data class NeedLogin(val email: String = "", val message: String = "", val tone: Tone = Tone.DOWN, val epoch: Int = 0) : SessionState
    data class Ready(val user: UserDto, val epoch: Int = 0) : SessionState
}
