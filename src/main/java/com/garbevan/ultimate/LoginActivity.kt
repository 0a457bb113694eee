/*
 * Login screen with two routes: the entry button opens ServerActivity, while the trial button
 * reports a trial request to the panel, waits, then asks RemoteAccessManager to check and apply
 * access, replacing the task with MainActivity when approved. The panel logo is applied
 * immediately and again after the panel config refresh, and the device's permanent ID is shown for
 * reference.
 */
package com.garbevan.ultimate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton

class LoginActivity : GarbevanActivity() {
    private lateinit var btnEntrar: MaterialButton
    private var loginLogo: ImageView? = null
    internal lateinit var btnTeste: MaterialButton
    private lateinit var txtDeviceInfo: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        loginLogo = findViewById(R.id.imgLoginLogo)
        applyPanelLogo()
        // The logo is applied first from whatever is already available, then reapplied when the
        // refresh callback fires, with the view update routed through runOnUiThread.
        PanelConfigManager.refresh(this) {
            runOnUiThread { applyPanelLogo() }
        }
        PanelDeviceReporter.sendFirstOpenIfReady(this)

        btnEntrar = findViewById(R.id.btnEntrar)
        btnTeste = findViewById(R.id.btnTeste)
        txtDeviceInfo = findViewById(R.id.txtDeviceInfo)

        val identity = DeviceIdentity.getOrCreate(this)
        // A blank MAC address shows a placeholder instead of an empty ID.
        val displayId = identity.macAddress.ifBlank { "Indisponivel" }
        txtDeviceInfo.text = "ID permanente: $displayId"

        ThemeFocusStyler.attachButton(btnEntrar)
        ThemeFocusStyler.attachButton(btnTeste)

        // Posted so focus is requested after the view has been laid out.
        btnEntrar.post {
            btnEntrar.requestFocus()
        }

        btnEntrar.setOnClickListener {
            startActivity(Intent(this, ServerActivity::class.java))
        }

        btnTeste.setOnClickListener {
            // Disabled during the request so repeated taps cannot send duplicate trial requests;
            // each failure path below restores the enabled state and the TESTE AGORA label.
            btnTeste.isEnabled = false
            btnTeste.text = "AGUARDE..."
            Toast.makeText(this, "Teste solicitado. Buscando acesso...", Toast.LENGTH_SHORT).show()
            PanelDeviceReporter.sendTrialRequestIfReady(this) { reported ->
                runOnUiThread {
                    if (!reported) {
                        btnTeste.isEnabled = true
                        btnTeste.text = "TESTE AGORA"
                        Toast.makeText(this, "Nao foi possivel falar com o painel.", Toast.LENGTH_LONG).show()
                        return@runOnUiThread
                    }
                    // Access is checked only after the report succeeded, 1800 ms later.
                    btnTeste.postDelayed({
                        RemoteAccessManager.checkAndApply(this, trialRequest = true) { approved, message ->
                            runOnUiThread {
                                if (approved) {
                                    Toast.makeText(this, "Teste aplicado com sucesso.", Toast.LENGTH_SHORT).show()
                                    val intent = Intent(this, MainActivity::class.java)
                                    // Clearing the task leaves MainActivity as the only screen, so
                                    // Back cannot return to login.
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    intent.putExtra("FORCE_SYNC", true)
                                    intent.putExtra("GARBEVAN_TRIAL_JUST_APPLIED", true)
                                    startActivity(intent)
                                    finish()
                                } else {
                                    btnTeste.isEnabled = true
                                    btnTeste.text = "TESTE AGORA"
                                    // Shows the rejection message supplied by RemoteAccessManager.
                                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }, 1800)
                }
            }
        }
    }

    private fun applyPanelLogo() {
        PanelLogoLoader.apply(this, loginLogo)
    }
}
