package com.evralin.hub

import android.content.Context

/**
 * Session secrets (device id, refresh token, PKCE values, revocation queue) in preferences private
 * to the app.
 */
class CredentialVault(context: Context) {
    private val store = context.getSharedPreferences("evralin.chat.credentials.v1", Context.MODE_PRIVATE)

    fun read(name: String): String? = store.getString(name, null)

    /**
     * Null removes the entry. commit() reports a failed write, and check turns it into an
     * exception.
     */
    fun write(name: String, value: String?) {
        check(if (value == null) store.edit().remove(name).commit() else store.edit().putString(name, value).commit())
    }
}
