/*
 * Two top-level mutable globals, shared by every caller in the process.
 */
package app.facebook.auth

/**
 * The status and message of the last streak response that carried them (StreakFragment sets them).
 */
var responseStatus: Int = 0
var responseMessage: String = ""
