/*
 * Shows a BroadcastPanel on its own screen. onCreate sets the layout, wires the back button, then
 * builds and binds the panel. onResume calls onShown each time the screen returns.
 */
package com.valrara.voiceassistant

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

class BroadcastActivity : AppCompatActivity() {
    private lateinit var panel: BroadcastPanel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_broadcast)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        panel = BroadcastPanel(this, findViewById(R.id.panelBroadcastRoot))
        panel.bind()
    }

    override fun onResume() {
        super.onResume()
        // The isInitialized guard stops onResume from throwing if the panel was never built.
        if (::panel.isInitialized) panel.onShown()
    }
}
