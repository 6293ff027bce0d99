/*
 * Launcher activity. It loads the assistant's config, schedules its worker, and on a fresh start
 * shows the chat fragment built from the launch intent.
 */
package com.qualadex.android

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.qualadex.android.assistant.Assistant
import com.qualadex.android.assistant.AssistantChatFragment
import com.qualadex.android.model.NavigationItemAsset

/**
 * Shows the assistant chat; the launching intent's extras reach it through the NavigationItemAsset.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, recreation included, before any fragment is created.
        Assistant.initialize(this)
        Assistant.scheduleAssistantWorker(applicationContext)
        // On recreation the fragment manager restores the fragment itself, and replacing it again
        // would swap the restored chat for a new one.
        if (savedInstanceState == null) {
            // An intent without extras gets an empty Bundle, so the asset always holds one.
            val navigationItemAsset = NavigationItemAsset(intent.extras ?: Bundle())
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, AssistantChatFragment.newInstance(navigationItemAsset))
                .commit()
        }
    }
}
