/*
 * Retrofit callback for one attempt in a chain that reads the account expiry date from a list of
 * URLs. Each response is first checked against the activity's current request id and lifecycle
 * state. A usable date is saved to preferences, shown on the home screen and followed by the
 * renewal notice and an access report. An unusable date, or a network failure, calls
 * loadExpireFromDns again with the next index.
 */
package com.garbevan.ultimate

import com.garbevan.ultimate.network.LoginResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UltimateHomeActivityLoadExpireFromDnsCallback(
    private val requestId: Int,
    private val activity: UltimateHomeActivity,
    private val server: String,
    private val user: String,
    private val pass: String,
    private val urls: List<String>,
    private val index: Int
) : Callback<LoginResponse> {
    override fun onResponse(
        call: Call<LoginResponse>,
        response: Response<LoginResponse>
    ) {
        // Ignore answers to superseded requests or for a closing screen
        if (
            requestId != activity.homeExpireRequest ||
            activity.isFinishing || activity.isDestroyed
        ) {
            return
        }

        val date =
            activity.formatExpireDate(
                response.body()?.user_info?.exp_date
            )

        // "--" means no usable date: try the next URL
        if (date == "--") {
            // The same request id is passed on, so a newer request still stops the rest of this
            // chain.
            activity.loadExpireFromDns(
                server,
                user,
                pass,
                urls,
                index + 1,
                requestId
            )
        } else {
            // The date is saved both as the general account expiry and under a key for this
            // server; for example, server "srv" stores "srv_expire".
            activity
                .getSharedPreferences("garbevan_login", 0)
                .edit()
                .putString("account_expire", date)
                .putString(server + "_expire", date)
                .apply()

            activity.txtHomeExpire?.text = "Venc: $date"

            activity.window.decorView.postDelayed(
                {
                    RenewalExpiryNoticeManager.showIfNeeded(activity)
                },
                250
            )

            PanelDeviceReporter.sendCurrentAccessIfReady(activity)
        }
    }

    override fun onFailure(
        call: Call<LoginResponse>,
        t: Throwable
    ) {
        // A network failure moves on to the next URL, just as an unusable date does.
        activity.loadExpireFromDns(
            server,
            user,
            pass,
            urls,
            index + 1,
            requestId
        )
    }
}
