/*
 * Serves as the launch screen: it sets up ads unless the ad-free flag is stored, prepares the
 * LaTeX renderer and, on a fresh start, adds the main fragment. It also counts fresh starts in
 * preferences. On the 11th and 31st start it swaps the rating fragment in over the main one, with
 * "main" on the back stack so that back returns to it.
 */
package ru.pelmerix.latexformularedactor.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import ru.pelmerix.latexformularedactor.QueryPreference
import ru.pelmerix.latexformularedactor.R
import ru.pelmerix.latexformularedactor.fragments.MainFragment
import ru.pelmerix.latexformularedactor.fragments.RatingBarFragment
import ru.noties.jlatexmath.JLatexMathAndroid

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_activity)

        if (!QueryPreference.getNoAds(this)) {
            MobileAds.initialize(this, OnInitializationCompleteListener { })
        }

        // Инициализируем библиотеку JLatexMath-Android
        JLatexMathAndroid.init(this)

        // A recreated activity (after a rotation) keeps its restored fragments, and is no launch.
        if (savedInstanceState != null) return

        val fragment = MainFragment()

                supportFragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_layout, fragment, "main")
                    .commit()


        val entriesCount = QueryPreference.getEntriesCount(this)

        // Example: the first start reads 0 and stores 1, and the start that reads 10 stores 11 and
        // shows the rating. A start that reads 31 or more matches no branch, so the count stays
        // unchanged.
        if (entriesCount < 10) {
            QueryPreference.setEntriesCount(this, entriesCount + 1)
        } else if (entriesCount == 10) {
            QueryPreference.setEntriesCount(this, entriesCount + 1)
            openRatingBar()
        } else if (entriesCount < 30) {
            QueryPreference.setEntriesCount(this, entriesCount + 1)
        } else if (entriesCount == 30) {
            QueryPreference.setEntriesCount(this, entriesCount + 1)
            openRatingBar()
        }
    }

    private fun openRatingBar() {
        val fragment = RatingBarFragment()
        supportFragmentManager.beginTransaction().replace(R.id.fragment_layout, fragment).addToBackStack("main").commit()
    }
}
