package app.facebook.auth

/** The callers' name for MessageHelper; `AppHelper.utils.x` reaches the same companion. */
typealias AppHelper = MessageHelper
