/*
 * Keeps the one Jellyfin SDK instance for the process and builds API clients from the current
 * server address and token. initialize must run before createApi, because the SDK instance is
 * lateinit and reading it earlier throws.
 */
package de.obledor.grattlerflix

import android.content.Context
import org.jellyfin.sdk.Jellyfin
import org.jellyfin.sdk.api.client.ApiClient
import org.jellyfin.sdk.createJellyfin
import org.jellyfin.sdk.model.ClientInfo

/**
 * Holds the SDK instance, the server address and the access token of the signed-in user. Every
 * screen creates its API client here.
 */
object GrattlerFlixJellyfin {

    // The Jellyfin server the app talks to; by default the one on this machine.
    var serverUrl = "http://localhost:8096"

    // One token behind the property and the set/get functions the screens call.
    @set:JvmName("assignAccessToken")
    @get:JvmName("readAccessToken")
    var accessToken: String? = null

    private lateinit var jellyfin: Jellyfin

    fun initialize(context: Context) {
        jellyfin = createJellyfin {
            clientInfo = ClientInfo(name = "GrattlerFlix", version = "1.0")
            this.context = context.applicationContext
        }
    }

    /**
     * Reads serverUrl and accessToken at each call, so a changed address or token affects only
     * clients created afterwards.
     */
    fun createApi(): ApiClient = jellyfin.createApi(baseUrl = serverUrl, accessToken = accessToken)

    fun setAccessToken(token: String?) {
        accessToken = token
    }

    fun getAccessToken(): String? = accessToken
}
