/*
 * Shows the servers this device may use as a column of buttons and routes each tap either into the
 * start flow or to sign-in. onCreate draws the list at once when the registry already holds
 * servers; otherwise it shows a sync title and waits for PanelConfigManager.refresh before
 * drawing. showServers rebuilds the whole column through addButton on every call. openServer and
 * requestEmergency both end in openStart, which replaces the task and closes this screen.
 */
package com.garbevan.ultimate

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Toast
import com.garbevan.ultimate.databinding.ActivityServerBinding
import com.google.android.material.button.MaterialButton

/**
 * The server list: one button per server this device may see. A server with saved credentials
 * becomes the active one and the start runs again from MainActivity; one without goes to
 * AuthActivity. "Adicionar servidor" signs in on a new server, and "Emergencia", when the panel
 * shows it, asks the panel for SOS access.
 */
class ServerActivity : GarbevanActivity() {
    private lateinit var binding: ActivityServerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityServerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        PanelLogoLoader.apply(this, binding.imgServerLogo)

        // The catalog comes from the panel; with none saved yet it is fetched first.
        if (ServerRegistry.getActiveServers(this).isEmpty()) {
            // This title stays until the refresh callback draws the list.
            binding.titleServer.text = "Sincronizando servidores..."
            PanelConfigManager.refresh(this) {
                // The callback may come from another thread, so drawing is posted to the UI thread
                // and dropped once the screen is finishing or destroyed.
                runOnUiThread { if (!isFinishing && !isDestroyed) showServers() }
            }
        } else {
            showServers()
        }
    }

    private fun showServers() {
        PanelLogoLoader.apply(this, binding.imgServerLogo)
        // Clearing first lets showServers run again without duplicating buttons.
        binding.serverLayout.removeAllViews()
        val servers = ServerRegistry.getActiveServers(this)
            .filter { ServerRegistry.shouldShowOnServerScreen(this, it) }
        binding.titleServer.text = if (servers.isEmpty()) "Nenhum servidor liberado" else "Escolha o servidor"
        val prefs = getSharedPreferences("garbevan_login", MODE_PRIVATE)

        servers.forEach { server ->
            val label = prefs.getString("${server.name}_display_name", server.name).orEmpty().ifBlank { server.name }
            addButton(label) { openServer(server.name) }
        }
        addButton("ADICIONAR SERVIDOR") {
            startActivity(Intent(this, AuthActivity::class.java).putExtra("ADD_SERVER_MODE", true))
        }
        if (getSharedPreferences("garbevan_panel", MODE_PRIVATE).getBoolean("emergency_enabled", false)) {
            addButton("EMERGENCIA") { requestEmergency(it) }
        }
        // Posted so focus is requested after layout; the first child is the first server or, when
        // none is listed, the add-server button.
        binding.serverLayout.getChildAt(0)?.post { binding.serverLayout.getChildAt(0)?.requestFocus() }
    }

    private fun addButton(label: String, onClick: (MaterialButton) -> Unit) {
        val button = MaterialButton(this).apply {
            text = label
            // The click hands over the button itself, so requestEmergency can disable and relabel
            // the very button that was pressed.
            setOnClickListener { onClick(this) }
        }
        ThemeFocusStyler.attachButton(button)
        binding.serverLayout.addView(
            button,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        )
    }

    private fun openServer(serverName: String) {
        // select only succeeds for a server with a saved user and password.
        if (!ActiveServerSession.select(this, serverName, resetMemoryContent = true)) {
            startActivity(Intent(this, AuthActivity::class.java).putExtra("SERVER_NAME", serverName))
            return
        }
        // Runs only after select has made this server the active one.
        PanelDeviceReporter.sendCurrentAccessIfReady(this)
        openStart(
            Intent(this, MainActivity::class.java)
                .putExtra("FORCE_SYNC", true)
                .putExtra(ActiveServerSession.EXTRA_SELECTED_SERVER, serverName)
        )
    }

    private fun requestEmergency(button: MaterialButton) {
        // Disabling blocks repeat requests while the panel answers.
        button.isEnabled = false
        button.text = "AGUARDE..."
        RemoteAccessManager.checkEmergencyAndApply(this) { applied, message ->
            runOnUiThread {
                // The answer can arrive after this screen has closed, when its views must not be
                // touched.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (applied) {
                    openStart(Intent(this, MainActivity::class.java).putExtra("EMERGENCY_ACCESS", true))
                } else {
                    // On failure the button is restored, so the user can retry after reading the
                    // message.
                    button.isEnabled = true
                    button.text = "EMERGENCIA"
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun openStart(intent: Intent) {
        // CLEAR_TASK with NEW_TASK removes this list and everything behind it, so Back from the
        // start screen cannot come back here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
