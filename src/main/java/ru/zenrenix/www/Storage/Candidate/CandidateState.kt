/*
 * Candidate states, each paired with its lowercase wire string.
 */
package ru.zenrenix.www.Storage.Candidate

enum class CandidateState (val state: String) {
    NEW("new"),
    CONFIRMED("confirmed"),
    REJECTED("rejected"),
    STOPPED("stopped")
}
