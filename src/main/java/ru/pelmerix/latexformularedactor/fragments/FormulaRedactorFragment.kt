/*
 * Edits one LaTeX formula. onCreate loads the formula from LatexDatabase by the id argument, or
 * starts a new FormulaData. The user types or inserts snippets at the cursor, render() draws the
 * text in the preview, and onStop writes changed text back on an IO coroutine, then posts
 * ACTION_UPDATE_DB through ReactiveSubject. Each grid position is a snippet type, so a cell's
 * click calls addFormula, which rebuilds the field's text around the cursor. The stored text size
 * is applied when the view is created and again on every ACTION_SET_TEXT_SIZE event. Saving a PNG
 * first checks the storage permission, and the result callback resumes the save.
 */
package ru.pelmerix.latexformularedactor.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputEditText
import com.squareup.picasso.Picasso

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.scilab.forge.jlatexmath.ParseException

import ru.pelmerix.latexformularedactor.QueryPreference
import ru.pelmerix.latexformularedactor.R
import ru.pelmerix.latexformularedactor.data.ActionData
import ru.pelmerix.latexformularedactor.data.FormulaData
import ru.pelmerix.latexformularedactor.database.LatexDatabase
import ru.pelmerix.latexformularedactor.reactive.ActionDataObserver
import ru.pelmerix.latexformularedactor.reactive.ReactiveSubject
import ru.pelmerix.latexformularedactor.views.SnackbarGenerator
import ru.pelmerix.latexformularedactor.views.dialogs.SetFontSizeDialog
import ru.noties.jlatexmath.JLatexMathDrawable
import ru.noties.jlatexmath.JLatexMathView

class FormulaRedactorFragment : Fragment() {

	/**
	 * Baseline for the change check in onStop. onStop compares it with the field's text, which is
	 * never null, so a null baseline always counts as a change and causes a write.
	 */
	private var mPrevFormula: String? = null
	/**
	 * The formula being edited. Its id keys the database row and also names the saved PNG file.
	 */
	private lateinit var mFormulaData: FormulaData
	lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>
	private lateinit var mAdapter: FormulaAdapter
	private lateinit var mObserver: ActionDataObserver
	/**
	 * Scope on the IO dispatcher, used by onStop and save to keep database and file work off the
	 * main thread.
	 */
	private val mBgScope = CoroutineScope(Dispatchers.IO)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(true)

		// newInstance always sets arguments, so the !! holds for fragments made there. A null id
		// means a new formula that is not yet stored.
		val id = arguments!!.getString(ID)

		mFormulaData = if (id != null) {
			// An instance is built with the activity before the companion-level getFormula call,
			// the same pattern used in onStop and delete. The result is asserted non-null, so the
			// id must exist in the database.
			LatexDatabase(activity!!)
			LatexDatabase.getFormula(id)!!
		} else {
			// A recreated screen (after a rotation) keeps the new formula's id, so it is stored once.
			FormulaData().apply { savedInstanceState?.getString(ID)?.let { this.id = UUID.fromString(it) } }
		}

		mPrevFormula = mFormulaData.latex
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {

		// Runs setTextSize for every ACTION_SET_TEXT_SIZE event. The subscription lasts until
		// onDestroyView calls onComplete on this observer.
		mObserver = ActionDataObserver {
			setTextSize()
		}
		ReactiveSubject.addSubscribe(mObserver, ActionData.ACTION_SET_TEXT_SIZE)
		val view = inflater.inflate(R.layout.formula_redactor_fragment, container, false)
		// Kept in a field because editToolsVisible later reads and sets this behavior's state.
		bottomSheetBehavior = BottomSheetBehavior.from(view.findViewById(R.id.bottom_sheet))

		// With the no-ads preference set, the ad view is removed from layout; otherwise it loads a
		// fresh request each time the view is created.
		if (QueryPreference.getNoAds(activity!!)) {
			view.findViewById<AdView>(R.id.ad_view).visibility = View.GONE
		} else {
			val adRequest = AdRequest.Builder().build()
			view.findViewById<AdView>(R.id.ad_view).loadAd(adRequest)
		}

		view.findViewById<Button>(R.id.formula_button).setOnClickListener { render() }

		view.findViewById<ImageButton>(R.id.tool_arrow_back).setOnClickListener { stepBack() }

		view.findViewById<ImageButton>(R.id.tool_arrow_forward).setOnClickListener { stepForward() }

		view.findViewById<ImageButton>(R.id.tool_delete).setOnClickListener { delete() }

		// Writing the PNG needs WRITE_EXTERNAL_STORAGE. When it is missing, the request goes out
		// and save runs later from onRequestPermissionsResult if the user grants it.
		view.findViewById<ImageButton>(R.id.tool_save_image).setOnClickListener {
			if (checkPermission()) {
				save()
			} else {
				startPermission()
			}
		}

		view.findViewById<ImageButton>(R.id.tool_text_size).setOnClickListener { setTextSizeDialog() }

		view.findViewById<ImageButton>(R.id.tools).setOnClickListener { editToolsVisible() }
		return view
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// The formula view takes the stored text size: it has none of its own.
		setTextSize()

		// A formula whose latex is null leaves the field empty and skips the first render.
		if (mFormulaData.latex != null) {
			view.findViewById<TextInputEditText>(R.id.formula_text).setText(mFormulaData.latex)
			render()
		}

		// Four columns of snippet cells, one cell per type constant from 0 to FORMULA_SIZE - 1.
		mAdapter = FormulaAdapter()
		view.findViewById<RecyclerView>(R.id.recycler_view_formula).layoutManager =
			GridLayoutManager(activity!!, 4)
		view.findViewById<RecyclerView>(R.id.recycler_view_formula).adapter = mAdapter
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// The id goes in as its string form, and onCreate parses it back with UUID.fromString.
		outState.putString(ID, mFormulaData.id.toString())
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// Completes the observer subscribed in onCreateView. setTextSize dereferences view!!,
		// which is null once the view is destroyed.
		mObserver.onComplete()
	}

	override fun onStop() {
		super.onStop()
		LatexDatabase(context!!)
		// The field's text is copied into the formula before the comparison. If the write below
		// runs, it stores this value.
		mFormulaData.latex = view!!.findViewById<TextInputEditText>(R.id.formula_text).text.toString()
		// mPrevFormula holds the text as loaded in onCreate (delete sets it to the text left, so a
		// deleted formula is not written back) and is not updated after a write, so every later
		// stop with text different from that value writes again and refreshes dateEdit.
		if(mPrevFormula != mFormulaData.latex)
			// The timestamp, the database write and the update event all run on the IO scope, so
			// listeners receive ACTION_UPDATE_DB from a background thread.
			mBgScope.launch {
				mFormulaData.dateEdit = System.currentTimeMillis()
				LatexDatabase.setFormula(mFormulaData)
				val actionData = ActionData(ActionData.ACTION_UPDATE_DB)
				ReactiveSubject.next(actionData)
			}
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.redactor_tools_menu, menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// Splits the text at the cursor end and inserts one character there. For example, "ab"
		// with the cursor at 1 and the degree item becomes "a^b", with the cursor moved to 2, just
		// after the caret.
		val text = view!!.findViewById<TextInputEditText>(R.id.formula_text).text.toString()

		val position = view!!.findViewById<TextInputEditText>(R.id.formula_text).selectionEnd

		val textBegin = text.substring(0, position)
		// For empty text the cursor is at 0, so both halves are empty strings.
		val textEnd = if (text.isEmpty()) ""
		else text.substring(position, text.length)

		when (item.itemId) {
			R.id.action_tools_degree -> view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin^$textEnd")

			R.id.action_tools_index -> view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("${textBegin}_$textEnd")

			R.id.action_tools_left_bracket -> view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin{$textEnd")

			R.id.action_tools_right_bracket -> view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin}$textEnd")

			// The Kotlin literal holds one backslash, so this item also inserts a single
			// character.
			R.id.action_tools_slash -> view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\$textEnd")

			else -> return false
		}

		// One past the old cursor, which is the length of each single-character insert above.
		// Unknown items have already returned false, so they never reach this line.
		view!!.findViewById<TextInputEditText>(R.id.formula_text).setSelection(position + 1)

		return true
	}

	private fun delete() {
		// The row is deleted and the baseline is updated before finish, so the onStop that follows
		// finds no change and does not store the formula again. ACTION_UPDATE_DB tells listeners
		// the data changed.
		LatexDatabase(activity!!)

		LatexDatabase.deleteFormulaData(mFormulaData.id.toString())
		mPrevFormula = view!!.findViewById<TextInputEditText>(R.id.formula_text).text.toString()
		val actionData = ActionData(ActionData.ACTION_UPDATE_DB)
		ReactiveSubject.next(actionData)
		activity!!.finish()
	}

	/**
	 * Moves the cursor one character left and stops at 0.
	 */
	private fun stepBack() {
		val position = view!!.findViewById<TextInputEditText>(R.id.formula_text).selectionEnd
		if (position > 0) {
			view!!.findViewById<TextInputEditText>(R.id.formula_text).setSelection(position - 1)
		}
	}

	/**
	 * Moves the cursor one character right and never goes past the text length.
	 */
	private fun stepForward() {
		val text = view!!.findViewById<TextInputEditText>(R.id.formula_text).text.toString()
		val position = view!!.findViewById<TextInputEditText>(R.id.formula_text).selectionEnd
		if (position < text.length) {
			view!!.findViewById<TextInputEditText>(R.id.formula_text).setSelection(position + 1)
		}
	}

	/**
	 * Called by FormulaHolder with its bound type. Replaces the whole text with the two halves
	 * around the snippet. For example, "x+" with the cursor at 2 and FORMULA_SQRT gives
	 * "x+\sqrt{}", a 7-character insert, so the new length 9 minus the old 2 is 7 and the cursor
	 * goes to 2 + 7 = 9.
	 */
	internal fun addFormula(type: Int) {
		val text = view!!.findViewById<TextInputEditText>(R.id.formula_text).text.toString()
		val position = view!!.findViewById<TextInputEditText>(R.id.formula_text).selectionEnd

		val textBegin = text.substring(0, position)
		val textEnd = if (text.isEmpty()) ""
		else text.substring(position, text.length)

		// A type outside 0..43, including a holder's unbound -1, returns without touching the text
		// or the cursor.
		when (type) {
			FORMULA_FRAC -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\frac{}{}$textEnd")
			}

			FORMULA_SQRT -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\sqrt{}$textEnd")
			}

			FORMULA_SUM -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\sum\\limits_{}^{}$textEnd")
			}

			FORMULA_INTEGRATE -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\int\\limits_{}^{}$textEnd")
			}

			FORMULA_PROD -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\prod\\limits_{}^{}$textEnd")
			}

			FORMULA_LIM -> {
				// The limit template already holds \to inside the subscript, leaving both sides of
				// the arrow to fill in.
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\lim\\limits_{\\to}$textEnd")
			}

			FORMULA_LEFT_ARROW -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\Leftarrow$textEnd")
			}

			FORMULA_RIGHT_ARROW -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\Rightarrow$textEnd")
			}

			FORMULA_LEFT_RIGHT_ARROW -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\Leftrightarrow$textEnd")
			}

			FORMULA_FORALL -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\forall$textEnd")
			}

			FORMULA_EXISTS -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\exists$textEnd")
			}

			FORMULA_IN -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\in$textEnd")
			}

			FORMULA_NOTIN -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\notin$textEnd")
			}

			FORMULA_NEQ -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\neq$textEnd")
			}

			FORMULA_GEQ -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\geq$textEnd")
			}

			FORMULA_LEQ -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\leq$textEnd")
			}

			FORMULA_TRIANGLE -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\triangle$textEnd")
			}

			FORMULA_ANGLE -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\angle$textEnd")
			}

			FORMULA_OVERLINE -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\overline{}$textEnd")
			}

			FORMULA_OVERBRACE -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\overbrace{}^{}$textEnd")
			}

			FORMULA_UNDERBRACE -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\underbrace{}_{}$textEnd")
			}

			// The Greek entries insert a bare command with no braces, so the cursor lands right
			// after the command name.
			GREEK_ALPHA -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\alpha$textEnd")
			}

			GREEK_BETA -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\beta$textEnd")
			}

			GREEK_GAMMA -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\gamma$textEnd")
			}

			GREEK_DELTA -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\delta$textEnd")
			}

			GREEK_VAREPSILON -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\varepsilon$textEnd")
			}

			GREEK_ZETA -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\zeta$textEnd")
			}

			GREEK_ETA -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\eta$textEnd")
			}

			GREEK_THETA -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\theta$textEnd")
			}

			GREEK_IOTA -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\iota$textEnd")
			}

			GREEK_KAPPA -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\kappa$textEnd")
			}

			GREEK_LAMBDA -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\lambda$textEnd")
			}

			GREEK_MU -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\mu$textEnd")
			}

			GREEK_NU -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\nu$textEnd")
			}

			GREEK_XI -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\xi$textEnd")
			}

			GREEK_PI -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\pi$textEnd")
			}

			GREEK_RHO -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\rho$textEnd")
			}

			GREEK_SIGMA -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\sigma$textEnd")
			}

			GREEK_TAU -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\tau$textEnd")
			}

			GREEK_UPSILON -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\upsilon$textEnd")
			}

			GREEK_PHI -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\phi$textEnd")
			}

			GREEK_CHI -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\chi$textEnd")
			}

			GREEK_PSI -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\psi$textEnd")
			}

			GREEK_OMEGA -> {
				view!!.findViewById<TextInputEditText>(R.id.formula_text).setText("$textBegin\\omega$textEnd")
			}

			else -> return
		}
		// Move the cursor to the end of the inserted snippet
		val pos = view!!.findViewById<TextInputEditText>(R.id.formula_text).length() - text.length
		view!!.findViewById<TextInputEditText>(R.id.formula_text).setSelection(position + pos)
	}

	/**
	 * Passes the field's text to the preview. A ParseException from the LaTeX parser is printed
	 * and shown as a short syntax-error toast.
	 */
	private fun render() {
		val text = view!!.findViewById<TextInputEditText>(R.id.formula_text).text.toString()
		try {
			view!!.findViewById<JLatexMathView>(R.id.formula_image).setLatex(text)
		} catch (e: ParseException) {
			e.printStackTrace()
			Toast.makeText(activity!!, R.string.syntax_error, Toast.LENGTH_SHORT).show()
		}
	}

	private fun save() {
		// Builds a separate drawable at fixed settings (text size 50, padding 8, white background,
		// left-aligned), independent of the preview's text size. It is drawn into a bitmap of the
		// drawable's minimum size and written as a PNG named after the formula id.
		mBgScope.launch {
			val text = view!!.findViewById<TextInputEditText>(R.id.formula_text).text.toString()

			val jLatexMathDrawable: JLatexMathDrawable =
				JLatexMathDrawable.builder(text)
					.textSize(50f)
					.padding(8)
					.background(Color.WHITE)
					.align(JLatexMathDrawable.ALIGN_LEFT)
					.build()

			val bitmap = convertToBitmap(
				jLatexMathDrawable.current, jLatexMathDrawable.minimumWidth,
				jLatexMathDrawable.minimumHeight
			)
			// A public top-level directory named LATEX. Because the file name comes from the
			// formula id, saving the same formula again replaces its earlier image.
			val env = Environment.getExternalStoragePublicDirectory(
				"LATEX"
			)

			val image = File(env, "/${mFormulaData.id}.png")
			var fOut: FileOutputStream? = null
			try {
				// The result of mkdir is not checked. If the directory is still missing, opening
				// the stream throws FileNotFoundException, which the catch below logs.
				env.mkdir()
				fOut = FileOutputStream(image)
				// PNG is lossless, so Android ignores the quality argument of 100 for this format.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)
				fOut.flush()
				fOut.close()

				// The scan makes the new file visible to gallery apps. Its callback does not run
				// on the main thread, which is why the snackbar is posted through runOnUiThread,
				// and it shows none once the fragment has left its activity.
				MediaScannerConnection.scanFile(
					activity, arrayOf(image.toString()),
					null
				) { path, uri ->
					Log.i("ExternalStorage", "Scanned $path:")
					Log.i("ExternalStorage", "-> uri=$uri")

					activity?.runOnUiThread {
						val view = activity?.findViewById<View>(android.R.id.content) ?: return@runOnUiThread
						SnackbarGenerator.getSaveImage(view, uri).show()
					}
				}

			} catch (e: FileNotFoundException) {
				Log.d("MyTag", "File not found: " + e.message)
			} catch (e: IOException) {
				Log.d("MyTag", "Error accessing file: " + e.message)
			} finally {
				fOut?.close()
			}
		}
	}

	/**
	 * Sets the drawable's bounds to the whole bitmap and draws it through a Canvas. ARGB_8888
	 * takes 4 bytes per pixel, so 800 x 200 needs 640,000 bytes. A zero or negative size makes
	 * createBitmap throw IllegalArgumentException.
	 */
	internal fun convertToBitmap(drawable: Drawable, widthPixels: Int, heightPixels: Int): Bitmap {
		Log.d("MyTag", "w=$widthPixels h=$heightPixels")
		val bitmap = Bitmap.createBitmap(
			widthPixels,
			heightPixels,
			Bitmap.Config.ARGB_8888
		)
		val canvas = Canvas(bitmap)
		drawable.setBounds(0, 0, widthPixels, heightPixels)
		drawable.draw(canvas)
		return bitmap
	}

	/**
	 * Nothing is read back from the dialog here; setTextSize runs only through the
	 * ACTION_SET_TEXT_SIZE observer.
	 */
	private fun setTextSizeDialog() {
		val dialog = SetFontSizeDialog()
		dialog.show(activity!!.supportFragmentManager, "textSize")
	}

	private fun setTextSize() {
		// Multiplies the stored size by the pixel size of the sp10 dimension divided by 10. For
		// example, a stored 20 with sp10 at 27.5 px gives 20 * 27.5 / 10 = 55 px, and toInt
		// truncates any fraction.
		val size = (QueryPreference.getTextSize(activity!!) * resources.getDimension(R.dimen.sp10) / 10).toInt()

		view!!.findViewById<JLatexMathView>(R.id.formula_image).textSize(size)
		// The text is set again so the preview redraws at the new size.
		view!!.findViewById<JLatexMathView>(R.id.formula_image)
			.setLatex(view!!.findViewById<TextInputEditText>(R.id.formula_text).text.toString())
	}

	/**
	 * Only the expanded and collapsed states toggle. A tap while the sheet is dragging, settling
	 * or hidden does nothing.
	 */
	private fun editToolsVisible() {
		if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED)
			bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
		else if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED)
			bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
	}

	/**
	 * Asks the package manager about the app's own package and returns true only when
	 * WRITE_EXTERNAL_STORAGE is granted.
	 */
	private fun checkPermission(): Boolean {
		return (activity!!.packageManager.checkPermission(
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			activity!!.packageName
		)
				== PackageManager.PERMISSION_GRANTED)
	}

	/**
	 * Uses the fragment's requestPermissions, so the answer arrives in this fragment's
	 * onRequestPermissionsResult with REQUEST_PERMISSIONS.
	 */
	private fun startPermission() {
		requestPermissions(
			arrayOf(
				Manifest.permission.WRITE_EXTERNAL_STORAGE
			), REQUEST_PERMISSIONS
		)
	}

	override fun onRequestPermissionsResult(
		requestCode: Int, permissions: Array<String>,
		grantResults: IntArray
	) {
		when (requestCode) {
			REQUEST_PERMISSIONS -> {
				// A cancelled request yields empty result arrays, which this check treats as a
				// denial and answers with the not-saved snackbar.
				if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					save()
				} else {
					val view = activity!!.findViewById<View>(android.R.id.content)
					SnackbarGenerator.getNotSaveImage(view).show()
				}
			}
		}
	}

	/**
	 * One grid cell. mType holds the type from the last bind and is -1 before any bind; a click
	 * passes it to addFormula, which ignores -1.
	 */
	inner class FormulaHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

		var mType = -1

		init {
			itemView.setOnClickListener {
				Log.d("MyTag", "click addFormula")
				addFormula(mType)
			}

		}

		/**
		 * Records the type, then loads its icon through Picasso into the cell's image. An unknown
		 * type returns before any image load.
		 */
		fun bind(type: Int) {
			mType = type
			val source = when (type) {
				FORMULA_FRAC -> R.drawable.formula_frac
				FORMULA_SQRT -> R.drawable.formula_sqrt
				FORMULA_SUM -> R.drawable.formula_sum
				FORMULA_INTEGRATE -> R.drawable.formula_int
				FORMULA_PROD -> R.drawable.formula_prod
				FORMULA_LIM -> R.drawable.formula_lim
				FORMULA_LEFT_ARROW -> R.drawable.formula_leftarrow
				FORMULA_RIGHT_ARROW -> R.drawable.formula_rightarrow
				FORMULA_LEFT_RIGHT_ARROW -> R.drawable.formula_leftrightarrow
				FORMULA_FORALL -> R.drawable.formula_forall
				FORMULA_EXISTS -> R.drawable.formula_exists
				FORMULA_IN -> R.drawable.formula_in
				FORMULA_NOTIN -> R.drawable.formula_notin
				FORMULA_NEQ -> R.drawable.formula_neq
				FORMULA_GEQ -> R.drawable.formula_geq
				FORMULA_LEQ -> R.drawable.formula_leq
				FORMULA_TRIANGLE -> R.drawable.formula_triangle
				FORMULA_ANGLE -> R.drawable.formula_angle
				FORMULA_OVERLINE -> R.drawable.formula_overline
				FORMULA_OVERBRACE -> R.drawable.formula_overbrace
				FORMULA_UNDERBRACE -> R.drawable.formula_underbrace
				GREEK_ALPHA -> R.drawable.greek_alpha
				GREEK_BETA -> R.drawable.greek_beta
				GREEK_GAMMA -> R.drawable.greek_gamma
				GREEK_DELTA -> R.drawable.greek_delta
				GREEK_VAREPSILON -> R.drawable.greek_varepsilon
				GREEK_ZETA -> R.drawable.greek_zeta
				GREEK_ETA -> R.drawable.greek_eta
				GREEK_THETA -> R.drawable.greek_theta
				GREEK_IOTA -> R.drawable.greek_iota
				GREEK_KAPPA -> R.drawable.greek_kappa
				GREEK_LAMBDA -> R.drawable.greek_lambda
				GREEK_MU -> R.drawable.greek_mu
				GREEK_NU -> R.drawable.greek_nu
				GREEK_XI -> R.drawable.greek_xi
				GREEK_PI -> R.drawable.greek_pi
				GREEK_RHO -> R.drawable.greek_rho
				GREEK_SIGMA -> R.drawable.greek_sigma
				GREEK_TAU -> R.drawable.greek_tau
				GREEK_UPSILON -> R.drawable.greek_upsilon
				GREEK_PHI -> R.drawable.greek_phi
				GREEK_CHI -> R.drawable.greek_chi
				GREEK_PSI -> R.drawable.greek_psi
				GREEK_OMEGA -> R.drawable.greek_omega
				else -> return
			}

			Picasso.get().load(source).into(itemView.findViewById<ImageView>(R.id.formula_image_button))
		}
	}

	inner class FormulaAdapter : RecyclerView.Adapter<FormulaHolder>() {

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FormulaHolder {
			return FormulaHolder(
				LayoutInflater.from(activity!!).inflate(R.layout.formula_item, parent, false)
			)
		}

		override fun onBindViewHolder(holder: FormulaHolder, position: Int) {
			// The adapter position itself is passed as the type. The constants must therefore stay
			// contiguous from 0 to FORMULA_SIZE - 1, in the order the grid shows them.
			holder.bind(position)
		}

		/**
		 * Must equal the number of type constants, currently 44, so that every cell maps to a type
		 * and every type gets a cell.
		 */
		override fun getItemCount() = FORMULA_SIZE
	}

	companion object {

		/**
		 * These type codes double as grid positions, and both bind and addFormula switch on them.
		 * A new type needs a constant, a drawable case, a snippet case and a larger FORMULA_SIZE.
		 */
		const val FORMULA_FRAC = 0
		const val FORMULA_SQRT = 1
		const val FORMULA_SUM = 2
		const val FORMULA_INTEGRATE = 3
		const val FORMULA_PROD = 4
		const val FORMULA_LIM = 5
		const val FORMULA_LEFT_ARROW = 6
		const val FORMULA_RIGHT_ARROW = 7
		const val FORMULA_LEFT_RIGHT_ARROW = 8
		const val FORMULA_FORALL = 9
		const val FORMULA_EXISTS = 10
		const val FORMULA_IN = 11
		const val FORMULA_NOTIN = 12
		const val FORMULA_NEQ = 13
		const val FORMULA_GEQ = 14
		const val FORMULA_LEQ = 15
		const val FORMULA_TRIANGLE = 16
		const val FORMULA_ANGLE = 17
		const val FORMULA_OVERLINE = 18
		const val FORMULA_OVERBRACE = 19
		const val FORMULA_UNDERBRACE = 20
		const val GREEK_ALPHA = 21
		const val GREEK_BETA = 22
		const val GREEK_GAMMA = 23
		const val GREEK_DELTA = 24
		const val GREEK_VAREPSILON = 25
		const val GREEK_ZETA = 26
		const val GREEK_ETA = 27
		const val GREEK_THETA = 28
		const val GREEK_IOTA = 29
		const val GREEK_KAPPA = 30
		const val GREEK_LAMBDA = 31
		const val GREEK_MU = 32
		const val GREEK_NU = 33
		const val GREEK_XI = 34
		const val GREEK_PI = 35
		const val GREEK_RHO = 36
		const val GREEK_SIGMA = 37
		const val GREEK_TAU = 38
		const val GREEK_UPSILON = 39
		const val GREEK_PHI = 40
		const val GREEK_CHI = 41
		const val GREEK_PSI = 42
		const val GREEK_OMEGA = 43

		const val FORMULA_SIZE = 44

		/**
		 * One key serves both the argument bundle and the saved instance state.
		 */
		private const val ID = "id"
		/**
		 * Request code that onRequestPermissionsResult matches to resume the image save.
		 */
		const val REQUEST_PERMISSIONS = 0

		/**
		 * A null id stores a null string in the arguments, which onCreate reads as a request for a
		 * new formula.
		 */
		fun newInstance(id: String?): FormulaRedactorFragment {
			val args = Bundle()
			val fragment = FormulaRedactorFragment()
			args.putString(ID, id)
			fragment.arguments = args
			return fragment
		}
	}
}
