/*
 * Gson reads is_correct into isCorrect, which stays false when the field is missing.
 */
package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

/**
 * The "attributes" of the referral-code check answer.
 */
class CheckedCode {
    @SerializedName("is_correct")
    var isCorrect: Boolean = false
}
