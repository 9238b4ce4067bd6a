package app.facebook.auth

// Receiver forms of the helpers in TextUtilsKt.kt, as the callers write them.
fun String?.emptyIfNull(): String = emptyIfNull(this)

fun String?.zeroIfNull(): String = zeroIfNull(this)

fun String?.nullToEmpty(): String = nullToEmpty(this)

fun String?.relativeTime(): String = relativeTime(this)

fun String?.timeAgo(): String? = timeAgo(this)

fun String?.extractUrls(): ArrayList<String> = extractUrls(this)

fun String?.newItemMessage(type: String, title: String): String = newItemMessage(this, type, title)

fun String?.sanitizeHexColor(): String = sanitizeHexColor(this)

fun String?.digitsToWords(): String = digitsToWords(this)

fun String?.nameOrAnonymous(): String = nameOrAnonymous(this)

fun String?.firstNameOrAnonymous(): String = nameOrAnonymous(this)

fun String?.displayNameOrDefault(): String = displayNameOrDefault(this)

fun String?.emailOrDefault(): String = emailOrDefault(this)

fun String?.toSafeId(): String = toSafeId(this)

fun Int?.intOrZero(): Int = intOrZero(this)

fun Int?.intOrRandom(): Int = intOrRandom(this)

/** A count held as text, such as "12"; anything that is not a whole number counts as 0. */
fun String?.checkDigit(): Int = emptyIfNull(this).toIntOrNull() ?: 0
