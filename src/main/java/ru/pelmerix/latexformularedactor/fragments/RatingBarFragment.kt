package ru.pelmerix.latexformularedactor.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import androidx.fragment.app.Fragment
import ru.pelmerix.latexformularedactor.BuildConfig
import ru.pelmerix.latexformularedactor.R

/**
 * The rating prompt that MainActivity opens on the back stack. A rating by the user opens the
 * app's store page and returns to the main screen.
 */
class RatingBarFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.rating_bar_fragment, container, false)
        view.findViewById<RatingBar>(R.id.rating_bar).setOnRatingBarChangeListener { _, _, fromUser ->
            if (fromUser) {
                val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID))
                startActivity(market)
                fragmentManager!!.popBackStack()
            }
        }
        return view
    }
}
