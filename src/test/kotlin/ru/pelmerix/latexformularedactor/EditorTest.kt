/*
 * Robolectric tests of the formula editor, driven as a user drives it. Each test opens
 * FormulaRedactorActivity through the main screen's intent, edits the EditText, clicks views or
 * menu items and idles the main looper. It then checks the database, preferences, toasts,
 * snackbars, or private JLatexMathView fields read by reflection. prepareHost runs first, so each
 * test starts with no stored formulas.
 */
package ru.pelmerix.latexformularedactor

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import ru.noties.jlatexmath.JLatexMathView
import ru.pelmerix.latexformularedactor.activities.FormulaRedactorActivity
import ru.pelmerix.latexformularedactor.database.LatexDatabase
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EditorTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = prepareHost()

    /** Starts the app, then opens the editor with the intent that the main screen builds. */
    private fun open(id: String? = null): ActivityController<FormulaRedactorActivity> {
        // The intent is built from a running MainActivity; a null id means a new formula, and a
        // string id opens that stored one.
        val main = startApp().get()
        val controller = Robolectric.buildActivity(
            FormulaRedactorActivity::class.java, FormulaRedactorActivity.getIntent(main, id)).setup()
        ShadowLooper.idleMainLooper()
        return controller
    }

    private fun Activity.text() = findViewById<EditText>(R.id.formula_text)

    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        // Clicks may post follow-up work to the main looper; idling here makes its effects visible
        // to the next assertion.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Reads a private JLatexMathView field by name through reflection, so renaming that field
     * inside the library breaks these tests.
     */
    private fun JLatexMathView.field(name: String): Any? =
        JLatexMathView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

    @Test
    fun renderDrawsLatexOrShowsSyntaxError() {
        val editor = open().get()
        val image = editor.findViewById<JLatexMathView>(R.id.formula_image)

        editor.text().setText("\\frac{a}{b}")
        editor.click(R.id.formula_button)
        assertTrue((image.field("drawable") as Drawable).intrinsicHeight > 0)

        // One closing brace too many makes parsing fail; the editor must report this with the
        // syntax_error toast and must not crash.
        editor.text().setText("\\frac{a}{b}}")
        editor.click(R.id.formula_button)
        assertEquals(context.getString(R.string.syntax_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun gridCellAndMenuInsertAtTheCursor() {
        val editor = open().get()
        val grid = editor.findViewById<RecyclerView>(R.id.recycler_view_formula)
        // The grid must offer exactly 44 cells; adding or removing a template means updating this
        // count.
        assertEquals(44, grid.adapter!!.itemCount)

        editor.text().setText("ab")
        editor.text().setSelection(1)
        // Cell 0 inserts the 9 characters \frac{}{} at cursor 1, between a and b; the cursor ends
        // at 1 + 9 = 10, after the whole template.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("a\\frac{}{}b", editor.text().text.toString())
        assertEquals(10, editor.text().selectionEnd)

        editor.text().setText("ab")
        editor.text().setSelection(1)
        for (item in listOf(R.id.action_tools_degree, R.id.action_tools_index, R.id.action_tools_left_bracket,
                R.id.action_tools_right_bracket, R.id.action_tools_slash)) {
            shadowOf(editor).clickMenuItem(item)
        }
        // From cursor 1 the five items add ^, _{} and a single backslash before b, and the cursor
        // ends at 6, just after it; the bracket items add nothing.
        assertEquals("a^_{}\\b", editor.text().text.toString())
        assertEquals(6, editor.text().selectionEnd)
    }

    @Test
    fun stepButtonsMoveTheCursorWithinTheText() {
        val editor = open().get()
        editor.text().setText("xy")
        editor.text().setSelection(1)

        // From 1, two back steps reach 0; three forward steps then stop at the end, 2, so the
        // cursor never leaves the text or wraps.
        editor.click(R.id.tool_arrow_back)
        editor.click(R.id.tool_arrow_back)
        assertEquals(0, editor.text().selectionEnd)
        editor.click(R.id.tool_arrow_forward)
        editor.click(R.id.tool_arrow_forward)
        editor.click(R.id.tool_arrow_forward)
        assertEquals(2, editor.text().selectionEnd)
    }

    @Test
    fun toolsToggleTheSheetAndBackCollapsesItFirst() {
        val editor = open().get()
        val sheet = BottomSheetBehavior.from(editor.findViewById<View>(R.id.bottom_sheet))
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.state)

        editor.click(R.id.tools)
        // The sheet animates between states, so the clock is advanced a second before its state is
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        editor.click(R.id.tools)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.state)

        editor.click(R.id.tools)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The first back only collapses the open sheet; the second, with the sheet collapsed,
        // finishes the editor.
        editor.onBackPressed()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.state)
        assertFalse(editor.isFinishing)
        editor.onBackPressed()
        assertTrue(editor.isFinishing)
    }

    @Test
    fun deleteRemovesTheFormulaAndClosesTheEditor() {
        val formula = saved("e^x")
        val controller = open(formula.id.toString())
        val editor = controller.get()
        editor.text().setText("e^{x+1}")

        editor.click(R.id.tool_delete)
        // Changed text is written on stop (see the leaving test), so this checks that the edit
        // does not bring the deleted row back.
        controller.pause().stop()
        Thread.sleep(500) // a write that the stop started would have landed by now

        assertNull(LatexDatabase.getFormula(formula.id.toString()))
        assertTrue(editor.isFinishing)
    }

    @Test
    fun rotationKeepsOneEditorAndStoresANewFormulaOnce() {
        val controller = open()
        controller.get().text().setText("q")

        controller.recreate()
        // recreate destroys and rebuilds the activity as a rotation does; one fragment means the
        // editor fragment was restored, not added a second time.
        assertEquals(1, controller.get().supportFragmentManager.fragments.size)
        controller.get().text().setText("q^2")
        controller.pause().stop()

        waitFor { LatexDatabase.getFormulas().any { it.latex == "q^2" } }
        // Recreating also passes through stop, so q may already be stored; a count of 1 means q^2
        // landed in that same row.
        assertEquals(1, LatexDatabase.getFormulas().size)
    }

    @Test
    fun leavingTheEditorSavesChangedTextAndTheListShowsIt() {
        val main = startApp().get()
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        val controller = open()
        controller.get().text().setText("\\pi r^2")
        // Taken before the stop, so dateEdit must be the time of this save, not an older one.
        val before = System.currentTimeMillis()

        controller.pause().stop()

        waitFor { list.adapter!!.itemCount == 1 }
        val stored = LatexDatabase.getFormulas().single()
        assertEquals("\\pi r^2", stored.latex)
        assertTrue(stored.dateEdit >= before)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the default mode draws no text into a bitmap
    fun saveAsImageAsksForThePermissionThenWritesAPngOrSaysNotSaved() {
        val formula = saved("a+b")
        // Robolectric grants the app all that its manifest asks for: take the grant back.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).requestedPermissions = arrayOf()
        // An activity takes one answer per request; each answer goes to an editor of its own.
        val editors = intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED).map { answer ->
            val editor = open(formula.id.toString()).get()
            // With the grant taken away, the save button requests WRITE_EXTERNAL_STORAGE instead
            // of writing; the answer passed back decides the outcome.
            editor.click(R.id.tool_save_image)
            val request = shadowOf(editor).lastRequestedPermission
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions.single())
            editor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(answer))
            ShadowLooper.idleMainLooper()
            editor
        }
        assertEquals(context.getString(R.string.image_not_saved),
            editors[0].findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())

        // The granted save writes LATEX/<id>.png to public storage and passes the path to the
        // media scanner, which the test waits on.
        val image = File(Environment.getExternalStoragePublicDirectory("LATEX"), "${formula.id}.png")
        waitFor { ShadowMediaScannerConnection.getSavedPaths().contains(image.toString()) }
        val bytes = image.readBytes()
        val png = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val pixels = IntArray(png.width * png.height)
        png.getPixels(pixels, 0, png.width, 0, 0, png.width, png.height)
        // Both black and white pixels must occur, so the image is neither blank nor one solid
        // fill.
        assertTrue(pixels.count { it == Color.BLACK } > 0 && pixels.count { it == Color.WHITE } > 0)
    }

    @Test
    fun textSizeDialogStoresTheSizeAndTheEditorRedraws() {
        val editor = open().get()
        editor.text().setText("x^2")

        editor.click(R.id.tool_text_size)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(18, dialog.findViewById<NumberPicker>(R.id.text_size).value)
        dialog.findViewById<NumberPicker>(R.id.text_size).value = 30
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        assertEquals(30, QueryPreference.getTextSize(context))
        // The view's size is the stored size scaled by sp10 / 10; at Robolectric's default density
        // sp10 is 10 px, so 30 gives 30 * 10 / 10 = 30.
        val expected = (30 * context.resources.getDimension(R.dimen.sp10) / 10).toInt()
        assertEquals(expected, editor.findViewById<JLatexMathView>(R.id.formula_image).field("textSize"))
    }
}
