/*
 * Repeat mode choices: off, repeat all, or repeat one.
 */
package ir.privolin.app

enum class RepeatModeState { OFF, REPEAT_ALL, REPEAT_ONE }
