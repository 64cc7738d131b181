/*
 * Stand-in for the identity-verification service (its capture screens and the provider's servers),
 * which is not rebuilt here. Started for a result, it answers at once "not verified", as when the
 * user backs out. Only a test's own call gives a verified answer.
 */
package com.bravirex.metamap_sdk

import android.app.Activity
import android.os.Bundle

class VerificationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
