/*
 * A shared function object whose invoke does nothing, for any () -> Unit callback.
 */
package com.cyvevel.iamok

// 隐私政策弹窗使用的空回调
internal object PrivacyPolicyDialogNoOp : () -> Unit {
    override fun invoke() {}
}
