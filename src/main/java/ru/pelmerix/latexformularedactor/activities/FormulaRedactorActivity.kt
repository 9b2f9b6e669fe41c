/*
 * Hosts the formula editor fragment and starts it for the formula whose id string arrives in the
 * launch intent, or with null when there is none. Callers build that intent with getIntent, which
 * stores the id under the ID key that onCreate reads back. The back button first collapses the
 * fragment's bottom sheet when it is expanded, and only otherwise leaves the activity.
 */
package ru.pelmerix.latexformularedactor.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import ru.pelmerix.latexformularedactor.R
import ru.pelmerix.latexformularedactor.fragments.FormulaRedactorFragment

class FormulaRedactorActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any back press can arrive, so onBackPressed can always reach the
     * fragment's bottom sheet.
     */
    private lateinit var mFragment: FormulaRedactorFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_activity)

        // A missing "id" extra also reads as null, so the last two branches can hand the fragment null.
        mFragment = if (savedInstanceState != null){
            // A recreated activity (after a rotation) keeps the restored editor.
            supportFragmentManager.findFragmentById(R.id.fragment_layout) as FormulaRedactorFragment
        }else if (intent != null){
            val id = intent.getStringExtra(ID)
            FormulaRedactorFragment.newInstance(id)
        }else{
            FormulaRedactorFragment.newInstance(null)
        }

        // Adding again on recreation would stack a second editor on top of the restored one.
        if (savedInstanceState == null)
            supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_layout, mFragment)
                .commit()

        supportActionBar!!.setTitle(getString(R.string.latex))

    }

    override fun onBackPressed() {
        if (mFragment.bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED)
            mFragment.bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        else
            super.onBackPressed()
    }

    companion object{

        const val ID = "id"

        fun getIntent(context: Context, id: String?): Intent {
            val intent = Intent(context, FormulaRedactorActivity::class.java)
            intent.putExtra(ID, id)
            return intent
        }
    }
}
