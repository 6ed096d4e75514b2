package com.privinia.ivest_control.ui.login

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * One-argument callback: the String passes unchanged to onUrlDialogText on the receiver.
 */
private class UrlDialogTextRef(receiver: Any) : FunctionReferenceImpl(1, receiver, LoginViewModel::class.java, "onUrlDialogText", "onUrlDialogText(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(text: String) {
        (receiver as LoginViewModel).onUrlDialogText(text)
    }
}
