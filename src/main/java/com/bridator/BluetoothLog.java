package com.bridator;

import android.util.Log;

/**
 * 工具类，用于信息显示
 */
final class BluetoothLog {
    
    /** 日志TAG值 */
    private static final String tag = LocalBluetoothCore.class.getSimpleName();

    /**
     * Turning this off silences every level at once.
     */
    private static boolean enabled = true; // 默认开启
    
    /**
     * 输出Debug级别Log信息
     * 
     * @param message 信息
     */
    public static final void debug(String message) {
        if (!enabled) {
            return;
        }
        // A message not ending in ASCII punctuation or a space gets "." at debug and info level
        // and "!" at error and warning level. "Delete gatt" is logged as "Delete gatt.".
        if (isPunctuationEnd(message)) {
            Log.d(tag, message);
        } else {
            Log.d(tag, message + ".");
        }
    }

    /**
     * 输出Error级别Log信息
     * 
     * @param message 信息
     */
    public static final void error(String message) {
        if (!enabled) {
            return;
        }
        if (isPunctuationEnd(message)) {
            Log.e(tag, message);
        } else {
            Log.e(tag, message + "!");
        }
    }

    /**
     * 输出Error级别Log异常信息
     * 
     * @param message 信息
     * @param throwable 进一步的异常内容
     */
    public static final void errorWithThrowable(String message, Throwable throwable) {
        if (!enabled) {
            return;
        }
        if (isPunctuationEnd(message)) {
            Log.e(tag, message, throwable);
        } else {
            Log.e(tag, message + "!", throwable);
        }
    }

    /**
     * 输出Info级别Log信息
     * 
     * @param message 信息
     */
    public static final void info(String message) {
        if (!enabled) {
            return;
        }
        if (isPunctuationEnd(message)) {
            Log.i(tag, message);
        } else {
            Log.i(tag, message + ".");
        }
    }

    /**
     * 输出Warning级别Log信息
     * 
     * @param message 信息
     */
    public static final void warning(String message) {
        if (!enabled) {
            return;
        }
        if (isPunctuationEnd(message)) {
            Log.w(tag, message);
        } else {
            Log.w(tag, message + "!");
        }
    }

    /**
     * 输出Warning级别Log异常信息
     * 
     * @param message 信息
     * @param throwable 进一步的异常内容
     */
    public static final void warningWithThrowable(String message, Throwable throwable) {
        if (!enabled) {
            return;
        }
        if (isPunctuationEnd(message)) {
            Log.w(tag, message, throwable);
        } else {
            Log.w(tag, message + "!", throwable);
        }
    }

    /**
     * 判断是否为标点符号结尾
     * 
     * @param message 信息
     */
    private static final boolean isPunctuationEnd(String message) {
        // The ranges cover the ASCII space and the punctuation blocks around digits and letters.
        // Digits, letters and any non-ASCII last character count as unpunctuated.
        char last = message.charAt(message.length() - 1);
        if (last >= 0x20 && last <= 0x2F || last >= 0x3A && last <= 0x40 || last >= 0x5B && last <= 0x60 || last >= 0x7B && last <= 0x7E) {
            return true;
        }
        return false;
    }
}
