/*
 * Shows a fixed about screen. It inflates the view binding, makes the back control close the
 * activity, and fills in static platform-support and version text.
 */
package com.example.messengerui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.messengerui.databinding.ActivityAboutBinding

class AboutActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any view is used; reading it earlier throws.
     */
    private lateinit var binding: ActivityAboutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.aboutBack.setOnClickListener { finish() }

        // trimIndent strips the shared leading whitespace so each bullet starts at the left edge.
        binding.platformSupport.text = """
            • Mobile platform: Android phones & tablets
            • Minimum supported Android: Android 10 (API 29)
            • Recommended Android: Android 12 or newer
            • Target SDK: Android 16 (API 36)
            • Architecture: 64-bit ARM devices recommended
            • Connectivity: Internet connection required
            • Secure connection: HTTPS/TLS and WSS
            • Android 9 and earlier: Not supported
            • Older Fire OS devices: Not supported
        """.trimIndent()

        binding.versionText.text = "1.21.1 (40)"
    }
}
