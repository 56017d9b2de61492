/*
 * Severity of a run-log entry. key and label are the one letter written after the time in
 * "[time] X/category …" (RunLogger) and parsed back by the log screen; value orders the levels
 * DEBUG < INFO < WARN < ERROR for its "warnings and errors only" filter.
 */
package com.synenex.reader

enum class LogLevel(val key: String, val label: String, val value: Int) {
    DEBUG("D", "D", 3),
    INFO("I", "I", 4),
    WARN("W", "W", 5),
    ERROR("E", "E", 6)
}
