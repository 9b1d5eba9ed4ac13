package com.obtevan.myandroidauto

import android.app.Activity
import android.os.Bundle
import android.widget.Toast

import com.obtevan.myandroidauto.music.Dropbox

/**
 * Receives Dropbox's OAuth redirect after the user signs in in the browser, completes the sign-in
 * with the returned code ([Dropbox.finishSignIn]), reports the result and finishes.
 */
class DropboxAuthActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val code = intent?.data?.getQueryParameter("code")
        // A readable error_description is preferred over the bare error code.
        val error = intent?.data?.getQueryParameter("error_description")
            ?: intent?.data?.getQueryParameter("error")

        // Any redirect without a code, including a cancelled sign-in, ends here with a message.
        if (code == null) {
            Toast.makeText(this, error ?: getString(R.string.dropbox_signin_failed), Toast.LENGTH_LONG).show()
            finish(); return
        }
        val dropbox = Dropbox(applicationContext)
        // A null accountName falls back to the literal "Dropbox". The activity finishes on success
        // and on failure.
        Io.run { dropbox.finishSignIn(code) }.onMain(this) { _, err ->
            val msg = if (err == null) getString(R.string.dropbox_signed_in, dropbox.accountName ?: "Dropbox")
            else err.message ?: getString(R.string.dropbox_signin_failed)
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            finish()
        }
    }
}
