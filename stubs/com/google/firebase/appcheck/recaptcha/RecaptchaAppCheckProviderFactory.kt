// Stand-in for Firebase App Check: the reCAPTCHA provider factory, holding its site key; not the real SDK.
package com.google.firebase.appcheck.recaptcha

import com.google.firebase.appcheck.AppCheckProviderFactory

class RecaptchaAppCheckProviderFactory private constructor(val siteKey: String) : AppCheckProviderFactory {
    companion object {
        @JvmStatic fun getInstance(siteKey: String): RecaptchaAppCheckProviderFactory {
            require(siteKey.isNotBlank()) { "siteKey must not be blank" }
            return RecaptchaAppCheckProviderFactory(siteKey)
        }
    }
}
