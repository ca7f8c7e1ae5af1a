/*
 * Counts down 60 seconds in one-second steps, writing the remaining seconds into the code button,
 * then re-enables the button with its default label.
 */
package com.welrotro.release.ui.home

import android.os.CountDownTimer
import android.widget.TextView

/**
 * 倒计时计时器
 */
class CountdownTimer(
    private val tvGetCode: TextView
) : CountDownTimer(60_000L, 1000L) {

    override fun onTick(millisUntilFinished: Long) {
        // Integer division truncates, so 59_400 ms shows as 59s.
        val seconds = millisUntilFinished / 1000
        tvGetCode.text = "${seconds}s"
    }

    override fun onFinish() {
        tvGetCode.isEnabled = true
        tvGetCode.text = "获取验证码"
    }
}
