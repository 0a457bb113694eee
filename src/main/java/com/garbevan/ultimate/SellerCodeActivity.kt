package com.garbevan.ultimate

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import com.garbevan.ultimate.databinding.ActivitySellerCodeBinding

/**
 * Asks for the seller code this device belongs to. The panel validates it (and saves the seller
 * on success); then the start goes on from MainActivity as a fresh task. When the panel cannot be
 * reached, the app VPN is brought up with the typed code and the validation runs once more.
 */
class SellerCodeActivity : GarbevanActivity() {
    private lateinit var binding: ActivitySellerCodeBinding
    private var pendingVpnCode = ""

    // The VPN consent screen answers here; consent goes on with the same code.
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            connectVpn(pendingVpnCode, permissionGranted = true)
        } else {
            showError("Permissao de VPN negada. Sem resposta do painel.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySellerCodeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        PanelLogoLoader.apply(this, binding.imgSellerLogo)
        val mac = DeviceIdentity.getOrCreate(this).macAddress.ifBlank { "Indisponivel" }
        binding.txtSellerDevice.text = "ID permanente: $mac"

        ThemeFocusStyler.attachButton(binding.btnSellerContinue)
        binding.btnSellerContinue.setOnClickListener { submit() }
        binding.editSellerCode.post { binding.editSellerCode.requestFocus() }
    }

    private fun submit() {
        val code = binding.editSellerCode.text?.toString().orEmpty().filter(Char::isDigit)
        if (code.isEmpty()) {
            showError("Digite o codigo do vendedor")
            return
        }
        if (!SellerIdentityManager.isValidCode(code)) {
            showError("Codigo do vendedor invalido")
            return
        }
        validate(code, afterVpn = false)
    }

    private fun validate(code: String, afterVpn: Boolean) {
        setBusy("VALIDANDO...")
        PanelConfigManager.validateSellerCode(this, code) { result ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                when {
                    result.ok -> openStart()
                    // Only an unreachable panel is worth a VPN try, and only once per code.
                    !result.reachable && !afterVpn && VpnAutoManager.needsVpnAfterPanelFailure(this) -> connectVpn(code)
                    else -> showError(result.error.ifBlank { "Codigo do vendedor invalido" })
                }
            }
        }
    }

    private fun connectVpn(code: String, permissionGranted: Boolean = false) {
        setBusy("CONECTANDO...")
        VpnAutoManager.connect(this, code, permissionGranted) { start ->
            if (isFinishing || isDestroyed) return@connect
            when (start) {
                is VpnAutoManager.StartResult.PermissionRequired -> {
                    pendingVpnCode = code
                    vpnPermission.launch(start.intent)
                }
                VpnAutoManager.StartResult.Connected -> validate(code, afterVpn = true)
                VpnAutoManager.StartResult.Disabled -> showError("Sem resposta do painel")
                is VpnAutoManager.StartResult.Failed -> showError(start.message)
            }
        }
    }

    private fun openStart() {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    private fun setBusy(label: String) {
        binding.btnSellerContinue.isEnabled = false
        binding.btnSellerContinue.text = label
        binding.editSellerCode.error = null
    }

    private fun showError(message: String) {
        binding.btnSellerContinue.isEnabled = true
        binding.btnSellerContinue.text = "CONTINUAR"
        binding.editSellerCode.requestFocus()
        binding.editSellerCode.error = message
    }
}
