/*
 * Shows the saved formulas from LatexDatabase in a RecyclerView, along with buttons that open the
 * formula editor, settings and the LaTeX project site, a bottom sheet with a custom behavior, and
 * a banner ad unless the no-ads preference is set. The adapter reads mFormulas directly. The list
 * is loaded in onCreate and reloaded whenever ReactiveSubject delivers an ActionData to the
 * observer that onCreateView subscribes. After a reload, the adapter is notified through a
 * Handler. A long press on a row vibrates and offers share or remove, and remove edits both the
 * in-memory list and the database.
 */
package ru.pelmerix.latexformularedactor.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ShareCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import kotlinx.android.synthetic.main.last_formula_item.view.*
import kotlinx.android.synthetic.main.main_fragment.view.*
import ru.pelmerix.latexformularedactor.QueryPreference
import ru.pelmerix.latexformularedactor.R
import ru.pelmerix.latexformularedactor.activities.FormulaRedactorActivity
import ru.pelmerix.latexformularedactor.activities.SettingsActivity
import ru.pelmerix.latexformularedactor.data.ActionData
import ru.pelmerix.latexformularedactor.data.FormulaData
import ru.pelmerix.latexformularedactor.database.LatexDatabase
import ru.pelmerix.latexformularedactor.reactive.ActionDataObserver
import ru.pelmerix.latexformularedactor.reactive.ReactiveSubject
import ru.pelmerix.latexformularedactor.views.SheetViewBehavior

class MainFragment : Fragment() {

    private lateinit var mObserver: ActionDataObserver
    private lateinit var mAdapter: LastFormulaAdapter
    /**
     * updateUI replaces this reference, while remove() casts it to MutableList and deletes from it
     * in place.
     */
    private var mFormulas: List<FormulaData> = ArrayList()

    /**
     * A Handler built with no argument binds to the looper of the thread that constructs the
     * fragment, so adapter notifications posted to it run there.
     */
    private val mUiHandler = Handler()

    private fun onNext(message: ActionData) = updateUI()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The constructed instance is not kept; the formulas are then read through the class-level
        // getFormulas call.
        LatexDatabase(activity!!)
        mFormulas = LatexDatabase.getFormulas()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the subscription made in onCreateView, which runs again for every new view.
        mObserver.onComplete()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Each view creation subscribes a new observer, and each incoming action triggers a full
        // reload through updateUI.
        mObserver = ActionDataObserver { action -> onNext(action) }
        ReactiveSubject.addSubscribe(mObserver)
        val view: View = inflater.inflate(R.layout.main_fragment, container, false)
        // With no-ads set, the banner is hidden and no request is made; otherwise an ad is loaded
        // into it.
        if (QueryPreference.getNoAds(activity!!)) {
            view.ad_view.visibility = View.GONE
        } else {
            val adRequest = AdRequest.Builder().build()
            view.ad_view.loadAd(adRequest)
        }
        Log.d("MyTag", "ad width " + view.ad_view.width + " visible = " + (view.ad_view.visibility == View.VISIBLE))
        mAdapter = LastFormulaAdapter()
        view.recycler_view.adapter = mAdapter
        view.recycler_view.layoutManager =
            LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)

        // The behavior is attached in code rather than in the layout, and requestLayout makes the
        // coordinator lay the sheet out again with it.
        val sheetViewBehavior = SheetViewBehavior(activity!!, null)
        sheetViewBehavior.init()
        val params = (view.bottom_sheet.layoutParams as CoordinatorLayout.LayoutParams)
        params.behavior = sheetViewBehavior
        view.bottom_sheet.requestLayout()
        view.add_formula.setOnClickListener {
            // Passes no formula id, unlike a row tap, which passes that row's id.
            val fre = FormulaRedactorActivity.getIntent(activity!!, null)
            startActivity(fre)
        }
        view.settings.setOnClickListener {
            val settingsIntent = SettingsActivity.getIntent(activity!!)
            startActivity(settingsIntent)
        }
        view.info.setOnClickListener {
            val website = Intent(Intent.ACTION_VIEW)
            website.data = Uri.parse("https://www.latex-project.org/")
            // The browser page opens in its own task instead of this app's back stack.
            website.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(website)
        }
        return view
    }

    /**
     * Reads the database on the calling thread, then posts notifyDataSetChanged to mUiHandler, so
     * the view refresh always runs on the handler's thread.
     */
    private fun updateUI() {
        LatexDatabase(activity!!)
        mFormulas = LatexDatabase.getFormulas()
        mUiHandler.post {
            mAdapter.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        super.onResume()
        // Catches a no-ads preference changed while this screen was away. This path only hides the
        // banner and never loads one.
        if (QueryPreference.getNoAds(activity!!)) {
            view?.ad_view?.visibility = View.GONE
        }
    }

    inner class LastFormulaAdapter : RecyclerView.Adapter<LastFormulaHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): LastFormulaHolder {
            val view: View = LayoutInflater.from(activity!!)
                .inflate(R.layout.last_formula_item, viewGroup, false)
            return LastFormulaHolder(view)
        }

        override fun getItemCount(): Int {
            return mFormulas.size
        }

        override fun onBindViewHolder(formulaHolder: LastFormulaHolder, position: Int) {
            formulaHolder.bind(mFormulas[position])
        }
    }

    inner class LastFormulaHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Set by bind before any click can happen, so the click handlers dereference it with !!.
         */
        var mFormulaData: FormulaData? = null

        init {
            itemView.main_layout.setOnClickListener {
                val fre = FormulaRedactorActivity.getIntent(activity!!, mFormulaData!!.id.toString())
                startActivity(fre)
            }
            itemView.main_layout.setOnLongClickListener {
                showMenu()
                true
            }
        }

        fun bind(formulaData: FormulaData) {
            mFormulaData = formulaData
            val tvName = itemView.formula_text
            tvName.text = formulaData.latex
            // The pattern gives 24-hour time, then day.month.year, with two-digit fields and a
            // four-digit year.
            val dateEdit = DateFormat.format("HH:mm dd.MM.yyyy", formulaData.dateEdit)
            itemView.formula_date_created.text = dateEdit
        }

        fun showMenu() {
            val vibrator = activity!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Vibrates for 100 ms. API 26 and later use VibrationEffect, and older versions use
            // the plain duration overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(100)
            }
            val builder = AlertDialog.Builder(activity!!)
            // which is the index of the tapped entry in formula_item_actions: 0 shares, 1 removes,
            // and any other index only closes the dialog.
            builder.setItems(R.array.formula_item_actions) { dialog, which ->
                when (which) {
                    0 -> share()
                    1 -> remove()
                }
                dialog.dismiss()
            }
            builder.show()
        }

        fun share() {
            val latexCode = mFormulaData!!.latex
            val shareIntent = ShareCompat.IntentBuilder.from(activity!!)
                .setText(latexCode)
                .setType("text/plain").intent
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)))
        }

        fun remove() {
            // The position is looked up before removal so that notifyItemRemoved gets the index
            // the row had. The in-memory list and the view change first, and the database row is
            // deleted by id afterwards.
            val pos = mFormulas.indexOf(mFormulaData)
            (mFormulas as MutableList<FormulaData>).remove(mFormulaData)
            mAdapter.notifyItemRemoved(pos)
            LatexDatabase(activity!!)
            LatexDatabase.deleteFormulaData(mFormulaData!!.id.toString())
        }
    }
}
