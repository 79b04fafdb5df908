// Stand-in for Google's sign-in on the device ("Sign in with Google" through Credential Manager), which can't be
// had here: it hands the app a Google ID token for the device's Google account. Google issues those tokens; here
// the start and the tests set [issuer] to the backend stand-in's minting (BackendStub::mintGoogleIdToken), so the
// backend's id-token grant accepts what this hands over, and [account] to the Google account on the device.
package stubs.googlesignin

object GoogleSignIn {
    /** The Google account signed in on this device; null when there is none. */
    @Volatile var account: String? = null

    /** Google's token issuer; null when Google can't be reached. */
    @Volatile var issuer: ((email: String) -> String)? = null

    /** An ID token for the device's account, as Google's sign-in returns it. */
    fun idToken(): String {
        val email = account ?: throw IllegalStateException("No Google account on this device")
        val mint = issuer ?: throw IllegalStateException("Google sign-in is unavailable")
        return mint(email)
    }
}
