/*
 * Carries a referral code string under the JSON key code.
 */
package ru.zenrenix.www.Storage.Candidate

import com.google.gson.annotations.SerializedName

class ReferralCode {
    @SerializedName("code")
    var referralCode: String = ""
}
