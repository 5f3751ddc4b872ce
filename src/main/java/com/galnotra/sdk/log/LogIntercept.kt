/*
 * Passes each xlog item through redactSensitive. A null item stays null, an item without a message
 * passes unchanged, and a failed redaction keeps the original message.
 */
package com.galnotra.sdk.log

import com.elvishew.xlog.LogItem
import com.elvishew.xlog.interceptor.Interceptor

class LogIntercept : Interceptor {
    override fun intercept(log: LogItem?): LogItem? {
        if(log == null) return null

        var newMsg = log.msg ?: return log
        try {
            newMsg = redactSensitive(newMsg)
        } catch (_: Exception) {
        }

        log.msg = newMsg
        return log
    }
}

/*
 * Walks the message from one `=` or `:` to the next. For each separator, valueAfter reads the name
 * backwards and accepts it when it is a credential header or ends in a sensitive word. The value's
 * extent then depends on its shape: a quoted run, a bracketed block, a whole line, or a run up to
 * a delimiter. Each accepted value that is not already masked is replaced by maskValue's output in
 * a copy that is only created once the first value is masked.
 */

/*
 * Masks the values of sensitive `name=value`, `name: value` and `"name": "value"` pairs
 * in log messages. Already masked values and bool/null literals are left as they are, so
 * redacting twice gives the same result as once.
 */

private const val LEN_PREFIX = "(len="

// Placeholder written in place of a masked value.
private const val MASK = "***"

// Upper bound on the characters kept at each end of a long value.
private const val MASK_MAX_KEEP = 4

// Values shorter than this keep no characters at all.
private const val MASK_MIN_LENGTH = 16

/**
 * Marks a value that has no opening quote.
 */
private const val NO_QUOTE = '\u0000'

// Name words whose values are masked; matched at the end of a name, ignoring `_`, `-` and `.`.
private val WORDS = listOf(
    "token", "tokens", "ticket",
    "secret",
    "password", "passwd", "pwd", "pass", "passcode", "passphrase",
    "signature", "sig",
    "credential", "credentials", "session", "sessionid",
    "sessionkey", "apikey", "mackey", "privatekey", "secretkey",
    "accesskey", "authcode", "verifier",
    "idcard", "idno", "idnumber",
    "realname",
)

// Names whose unquoted values run to the end of the line.
private val PASSWORD_WORDS = listOf("password", "passwd", "pwd", "pass", "passcode", "passphrase")

// WORDS grouped by their last letter, indexed by `letter - 'a'`.
private val WORDS_BY_LAST_LETTER = Array(26) { i -> WORDS.filter { it.last() == 'a' + i } }

// Suffixes that keep a sensitive name sensitive (`token_md5`, `passwordHash`).
private val QUALIFIERS = listOf("md5", "hash", "str", "value", "enc")

// Credential headers, matched ignoring separators (`Set-Cookie`, `Proxy-Authorization`).
private val HEADERS = listOf("authorization", "proxyauthorization", "cookie", "setcookie")

// Auth scheme prefixes skipped before the credential (case-insensitive).
private val AUTH_SCHEMES = listOf("bearer ", "basic ", "digest ")

// Redacts sensitive `name=value`, `name: value` and `"name": "value"` pairs.
fun redactSensitive(msg: String): String {
    // `from` marks how much of msg is already copied, and `scan` marks where the next name lookup
    // may begin.
    var out: StringBuilder? = null
    var from = 0
    var scan = 0
    while (true) {
        val sep = nextSeparator(msg, scan)
        if (sep < 0) break
        // Passing scan as the lower bound keeps the name lookup out of a value already handled.
        val range = valueAfter(msg, sep, scan)
        if (range == null) {
            scan = sep + 1
            continue
        }
        val value = msg.substring(range.first, range.last + 1)
        // Only a quote directly before the value counts, so an unquoted `true` is kept while a
        // quoted `"true"` is masked.
        val quoted = range.first > 0 && (msg[range.first - 1] == '"' || msg[range.first - 1] == '\'')
        if (!isKeptAsIs(value, quoted)) {
            val sb = out ?: StringBuilder(msg.length + 16).also { out = it }
            sb.append(msg, from, range.first)
            sb.append(maskValue(value))
            from = range.last + 1
        }
        // Scanning resumes after the value even when it was kept, so a `:` inside it, as in a URL,
        // is never treated as a separator.
        scan = range.last + 1
    }
    // When nothing was masked, msg itself is returned without copying.
    val sb = out ?: return msg
    return sb.append(msg, from, msg.length).toString()
}

// Long values keep a few plain characters at each end; short ones reveal nothing.
// The original length is appended either way.
fun maskValue(value: String): String {
    // Example: a 20-character value keeps min(4, 20/8) = 2 characters per end, giving
    // `ab***st(len=20)`. A 10-character value gives `***(len=10)`. If either end holds a character
    // that is not a letter, digit, `_`, `-` or `.`, nothing is kept.
    val keep = when {
        value.length < MASK_MIN_LENGTH -> 0
        else -> minOf(MASK_MAX_KEEP, value.length / 8).let {
            if (isPlain(value, 0, it) && isPlain(value, value.length - it, value.length)) it else 0
        }
    }
    val core = if (keep == 0) MASK else value.take(keep) + MASK + value.takeLast(keep)
    return "${core}$LEN_PREFIX${value.length})"
}

private fun isKeptAsIs(raw: String, quoted: Boolean): Boolean {
    return (!quoted && (raw == "true" || raw == "false" || raw == "null")) || isMasked(raw)
}

// True for every shape maskValue can emit, so masking its own output is a no-op.
fun isMasked(raw: String): Boolean {
    if (raw == MASK) return true
    // Example: `ab***st(len=20)` gives the body `ab***st(len=20`, with anchor 7 and keep 2.
    val body = raw.removeSuffix(")")
    val anchor = body.lastIndexOf(LEN_PREFIX)
    val digits = anchor + LEN_PREFIX.length
    if (anchor < 0 || digits == body.length ||
        (digits until body.length).any { body[it] !in '0'..'9' }) return false
    val keep = body.indexOf(MASK).takeIf { it >= 0 } ?: return false
    // The two kept ends must have equal width: 2 + 3 + 2 = 7 in the example.
    if (keep + MASK.length + keep != anchor) return false
    if (keep == 0) return true
    // The kept width must match the stated length, and both kept ends must be plain.
    val length = body.substring(digits).toIntOrNull() ?: return false
    // The example's 20 / 8 = 2 matches its keep of 2. A digit run too large for Int fails
    // toIntOrNull and is not treated as masked.
    return length >= MASK_MIN_LENGTH && keep == minOf(MASK_MAX_KEEP, length / 8) &&
            isPlain(body, 0, keep) && isPlain(body, anchor - keep, anchor)
}

private fun isPlain(s: String, begin: Int, finish: Int): Boolean {
    return (begin until finish).all { isNameChar(s[it]) }
}

private fun nextSeparator(s: String, from: Int): Int {
    for (k in from until s.length) if (s[k] == '=' || s[k] == ':') return k
    return -1
}

// Returns the range of the value after the separator when the name before it is sensitive.
private fun valueAfter(s: String, separator: Int, from: Int): IntRange? {
    // Steps back over blanks, one quote and one backslash, so `name =`, `"name":` and `\"name\":`
    // all reach the name.
    var k = separator - 1
    while (k >= from && isInlineBlank(s[k])) k--
    if (k >= from && (s[k] == '"' || s[k] == '\'')) k--
    if (k >= from && s[k] == '\\') k--
    val nameEnd = k + 1
    while (k >= from && isNameChar(s[k])) k--
    val nameStart = k + 1
    if (nameStart == nameEnd) return null

    // A header match needs the whole name, while other names only need a sensitive ending.
    val headerName = isHeaderName(s, nameStart, nameEnd)
    if (!headerName && !isSensitiveName(s, nameStart, nameEnd)) return null

    var j = separator + 1
    while (j < s.length && isInlineBlank(s[j])) j++
    // A `\"value\"` literal inside an escaped string.
    val escaped = j + 1 < s.length && s[j] == '\\' && (s[j + 1] == '"' || s[j + 1] == '\'')
    // For `\"value\"`, the backslash is stepped over so the quote is seen, and closingQuote then
    // looks for an escaped closing quote.
    if (escaped) j++
    val quote = if (j < s.length && (s[j] == '"' || s[j] == '\'')) s[j].also { j++ } else NO_QUOTE
    val stop = when {
        quote != NO_QUOTE -> closingQuote(s, j, quote, escaped)
        // A header value is a whole line.
        headerName -> lineEnd(s, j)
        // An unquoted `[` or `{` value runs to its matching close, so a whole list or object is
        // masked.
        j < s.length && (s[j] == '[' || s[j] == '{') -> bracketEnd(s, j)
        else -> {
            // The scheme is stepped over only so that the blank after `Bearer` does not end the
            // value. The range still starts at j, so the scheme and the credential are masked
            // together.
            var end = authSchemeEnd(s, j)
            while (end < s.length && !isValueEnd(s[end])) end++
            // `name value = ...`: the word is another name, not a value.
            if (isFollowedBySeparator(s, j, end)) return null
            // A non-literal value of a password name runs to the line end, so `pwd=a b c` masks `a
            // b c`.
            if (end > j && isPasswordName(s, nameStart, nameEnd) && !isKeptAsIs(s.substring(j, end), false)) {
                lineEnd(s, j)
            } else {
                end
            }
        }
    }
    // An empty value, such as a trailing `token=`, yields null.
    return if (stop > j) j until stop else null
}

// Index of the closing quote on the same line, or the line end when there is none.
private fun closingQuote(s: String, start: Int, quote: Char, escaped: Boolean): Int {
    var k = start
    while (k < s.length && s[k] != '\n' && s[k] != '\r') {
        if (s[k] == quote) {
            var slashes = 0
            while (true) {
                val j = k - slashes - 1
                if (j < start || s[j] != '\\') break
                slashes++
            }
            // In an escaped literal, the closing quote has one backslash, or five after a doubled
            // backslash. Three would mark a quote inside the value. The backslash's index is
            // returned, so it stays outside the value.
            if (escaped && slashes % 4 == 1) return k - 1
            // In `"a\"b"`, the middle quote has one backslash and is skipped.
            if (!escaped && slashes % 2 == 0) return k
        }
        k++
    }
    // When there is no closing quote, the value runs to the newline or the message end.
    return k
}

// True when the character at k is preceded by an odd number of backslashes.
private fun isEscapedAt(s: String, k: Int, from: Int): Boolean {
    var slashes = 0
    var j = k - 1
    while (j >= from && s[j] == '\\') {
        slashes++
        j--
    }
    return slashes % 2 == 1
}

// End of the line, without the blanks trailing the value.
private fun lineEnd(s: String, from: Int): Int {
    var k = from
    while (k < s.length && s[k] != '\n' && s[k] != '\r') k++
    while (k > from && isInlineBlank(s[k - 1])) k--
    return k
}

private fun bracketEnd(s: String, from: Int): Int {
    var k = from
    var quote = NO_QUOTE
    var depth = 0
    while (k < s.length && s[k] != '\n' && s[k] != '\r') {
        val c = s[k]
        when {
            // Brackets inside a quoted run do not count.
            quote != NO_QUOTE -> if (c == quote && !isEscapedAt(s, k, from)) quote = NO_QUOTE

            c == '"' || c == '\'' -> quote = c

            // Square and curly brackets share one depth counter.
            c == '[' || c == '{' -> depth++

            c == ']' || c == '}' -> {
                // from holds the opening bracket, so depth first returns to zero at its matching
                // close, which is included.
                if (--depth == 0) return k + 1
            }
        }
        k++
    }
    return k
}

// Skips a leading auth scheme and the blanks after it.
private fun authSchemeEnd(s: String, from: Int): Int {
    val scheme = AUTH_SCHEMES.firstOrNull { s.regionMatches(from, it, 0, it.length, ignoreCase = true) }
        ?: return from
    var end = from + scheme.length
    while (end < s.length && isInlineBlank(s[end])) end++
    return end
}

private fun isFollowedBySeparator(s: String, start: Int, end: Int): Boolean {
    var k = end
    // At least one blank must come before the `=`. In `pwd: mode = on`, `mode` is taken as a name
    // and nothing is masked for `pwd`.
    while (k < s.length && isInlineBlank(s[k])) k++
    return k != end && k < s.length && s[k] == '=' && isPlain(s, start, end)
}

private fun isHeaderName(s: String, from: Int, nameEnd: Int): Boolean {
    val last = s[nameEnd - 1].lowercaseChar()
    // Every entry in HEADERS ends in `n` or `e`, so other names skip the comparisons.
    if (last == 'n' || last == 'e') {
        // The match must begin at the name start, so `Set-Cookie` matches but `MyCookie` does not.
        return HEADERS.any { wordStart(s, from, nameEnd, it) == from }
    }
    return false
}

// A name is sensitive when it ends in a sensitive word, optionally followed by a qualifier
// and a trailing number.
private fun isSensitiveName(s: String, from: Int, nameEnd: Int): Boolean {
    var end = nameEnd
    // Trailing digits are stripped, so `token2` counts as `token`.
    while (end > from && s[end - 1] in '0'..'9') end--
    if (endsWithWord(s, from, end)) return true
    // q also tries positions among the stripped digits, so a qualifier may end in a digit. For
    // `token_md5`, stripping leaves `token_md`, which fails. At q = nameEnd, `md5` matches with
    // `token` before it.
    for (q in nameEnd downTo end) {
        for (qualifier in QUALIFIERS) {
            val start = wordStart(s, from, q, qualifier)
            // start > from requires a word before the qualifier, so a bare `hash` is not
            // sensitive.
            if (start > from && endsWithWord(s, from, start)) return true
        }
    }
    return false
}

private fun isPasswordName(s: String, from: Int, nameEnd: Int): Boolean {
    var end = nameEnd
    while (end > from && s[end - 1] in '0'..'9') end--
    return PASSWORD_WORDS.any { wordStart(s, from, end, it) >= 0 }
}

private fun endsWithWord(s: String, from: Int, end: Int): Boolean {
    var k = end - 1
    while (k >= from && isNameSeparator(s[k])) k--
    if (k < from) return false
    val last = s[k].lowercaseChar()
    if (last in 'a'..'z') {
        // Example: `accessToken` ends in `n`, and from that bucket `token` matches.
        return WORDS_BY_LAST_LETTER[last - 'a'].any { wordStart(s, from, end, it) >= 0 }
    }
    return false
}

// Matches word backwards from end, case-insensitively and ignoring name separators;
// returns the index where the match starts, or -1.
private fun wordStart(s: String, from: Int, end: Int, word: String): Int {
    var k = end - 1
    for (w in word.length - 1 downTo 0) {
        // Separators are skipped before every letter, so `pass_word` and `api-key` match
        // `password` and `apikey`.
        while (k >= from && isNameSeparator(s[k])) k--
        if (k < from || s[k].lowercaseChar() != word[w]) return -1
        k--
    }
    return k + 1
}

/**
 * Any Unicode letter or digit counts, not only ASCII.
 */
private fun isNameChar(c: Char) = c.isLetterOrDigit() || isNameSeparator(c)

/**
 * Ending at `&`, `,` and `;` means that `token=abc&user=x` masks only `abc`.
 */
private fun isValueEnd(c: Char): Boolean =
    c == '"' || c == '\'' || c == '\\' ||
            c == ',' || c == '&' || c == ';' || c == ')' || c == '}' || c == ']' ||
            c == '[' || c == '{' || c.isWhitespace()

private fun isInlineBlank(c: Char) = c == ' ' || c == '\t'

private fun isNameSeparator(c: Char) = c == '_' || c == '-' || c == '.'
