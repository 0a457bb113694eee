/*
 * Shows which user is logged in on the stored server and offers account editing and logout. The
 * user name is read from the garbevan_login preferences under a key prefixed with the normalized
 * server name.
 */
package com.garbevan.ultimate

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import com.google.android.material.button.MaterialButton

class HomeActivity : GarbevanActivity() {

    private lateinit var txtUser: TextView
    private lateinit var btnConta: MaterialButton
    private lateinit var btnLogout: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        txtUser = findViewById(R.id.txtUser)
        btnConta = findViewById(R.id.btnConta)
        btnLogout = findViewById(R.id.btnLogout)

        val prefs = getSharedPreferences("garbevan_login", MODE_PRIVATE)
        val server = ServerRegistry.normalizeServerName(prefs.getString("server", "").orEmpty())
        val user = prefs.getString("${server}_user", "Usuário")
        txtUser.text = "Logado como: $user"

        // Opens EditAccountActivity in edit mode, passing the stored server value as SERVER_NAME.
        btnConta.setOnClickListener {
            val server = prefs.getString("server", "SUPER 4K")
            val intent = Intent(this, EditAccountActivity::class.java)
            intent.putExtra("EDIT_MODE", true)
            intent.putExtra("SERVER_NAME", server)
            startActivity(intent)
        }

        // Clears every stored login preference, then starts LoginActivity in a fresh task so back
        // navigation cannot return to this screen.
        btnLogout.setOnClickListener {
            prefs.edit().clear().apply()
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }
}
