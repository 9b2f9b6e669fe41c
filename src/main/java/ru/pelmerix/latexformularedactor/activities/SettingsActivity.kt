/*
 * Opens the settings screen. A fresh creation adds SettingsFragment to the shared container
 * layout, while a recreated activity relies on the fragment manager's restored copy. Other screens
 * start it through the intent that getIntent builds.
 */
package ru.pelmerix.latexformularedactor.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ru.pelmerix.latexformularedactor.R
import ru.pelmerix.latexformularedactor.fragments.SettingsFragment

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_activity)

        // A recreated activity (after a rotation) keeps its restored fragment.
        if (savedInstanceState != null) return

        val fragment = SettingsFragment()

        supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_layout, fragment, "main")
                .commit()
    }



    companion object{
        /**
         * Carries no extras because the screen takes no input.
         */
        fun getIntent(context: Context): Intent{
            return Intent(context, SettingsActivity::class.java)
        }
    }
}
