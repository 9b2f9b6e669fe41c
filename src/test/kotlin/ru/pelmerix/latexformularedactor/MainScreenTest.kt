/*
 * Robolectric tests of the main screen as the launcher starts it. startApp runs MainActivity
 * through setup and drains the main looper; each test then inspects the fragment, the list,
 * started intents, dialogs and preferences. Every startApp counts as a launch, which the rating
 * test uses to reach given launch numbers.
 */
package ru.pelmerix.latexformularedactor

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.ads.MobileAds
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import ru.pelmerix.latexformularedactor.activities.FormulaRedactorActivity
import ru.pelmerix.latexformularedactor.activities.MainActivity
import ru.pelmerix.latexformularedactor.activities.SettingsActivity
import ru.pelmerix.latexformularedactor.database.LatexDatabase
import ru.pelmerix.latexformularedactor.fragments.MainFragment
import ru.pelmerix.latexformularedactor.fragments.RatingBarFragment
import ru.pelmerix.latexformularedactor.views.SheetViewBehavior
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = prepareHost()

    private fun MainActivity.main() = findViewById<View>(R.id.fragment_layout)

    private fun rows(activity: MainActivity): List<View> {
        val rv = activity.main().findViewById<RecyclerView>(R.id.recycler_view)
        // Measuring and laying out at 1000 x 2000 px makes the RecyclerView bind rows into child
        // views; only rows that fit that area are returned.
        rv.measure(0, 0)
        rv.layout(0, 0, 1000, 2000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    @Test
    fun start() {
        val activity = startApp().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag("main")

        // MainActivity must add the fragment under the tag main and bring it to resumed.
        assertTrue(fragment is MainFragment && fragment.isResumed)
        assertTrue(MobileAds.initialized)
        assertEquals(View.VISIBLE, activity.main().findViewById<View>(R.id.add_formula).visibility)
        println("Main screen showing: ${fragment!!.javaClass.simpleName} in ${activity.javaClass.simpleName}")
    }

    @Test
    fun rotationKeepsOneMainScreenAndCountsNoLaunch() {
        val controller = startApp()
        controller.recreate()
        // recreate passes through destroy and create as a rotation does; one fragment and a launch
        // count still at 1 mean nothing was added or counted again.
        assertEquals(1, controller.get().supportFragmentManager.fragments.size)
        assertEquals(1, QueryPreference.getEntriesCount(context))
    }

    @Test
    fun ratingScreenOpensOnThe11thAnd31stLaunchOnly() {
        // Each startApp is one more launch; over the first 32, the prompt must replace the main
        // fragment on the 11th and 31st only.
        val ratedOn = (1..32).filter {
            startApp().get().supportFragmentManager.findFragmentById(R.id.fragment_layout) is RatingBarFragment
        }
        assertEquals(listOf(11, 31), ratedOn)

        // A stored count of 10 makes the next start the 11th, which shows the prompt; back must
        // pop it to the main fragment.
        QueryPreference.setEntriesCount(context, 10)
        val back = startApp().get()
        back.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(back.supportFragmentManager.findFragmentById(R.id.fragment_layout) is MainFragment)

        QueryPreference.setEntriesCount(context, 30)
        val rate = startApp().get()
        val bar = rate.findViewById<RatingBar>(R.id.rating_bar)
        // Calls the listener directly with fromUser true, as a touch would; any star count, here
        // 5, leads to the store.
        bar.onRatingBarChangeListener.onRatingChanged(bar, 5f, true)
        ShadowLooper.idleMainLooper()
        assertEquals("market://details?id=ru.pelmerix.latexformularedactor",
            shadowOf(rate).nextStartedActivity.dataString)
        // The prompt removes itself too, so the main fragment is back after the store opens.
        assertTrue(rate.supportFragmentManager.findFragmentById(R.id.fragment_layout) is MainFragment)
    }

    @Test
    fun listShowsNewestEditFirstWithItsTime() {
        saved("a^2", 1_000_000_000_000)
        saved("b_1", 1_600_000_000_000)

        val rows = rows(startApp().get())

        assertEquals(listOf("b_1", "a^2"), rows.map { it.findViewById<TextView>(R.id.formula_text).text.toString() })
        // The time text is dateEdit in HH:mm dd.MM.yyyy for the default locale and time zone, so
        // the expectation is built the same way.
        assertEquals(SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.getDefault()).format(Date(1_600_000_000_000)),
            rows[0].findViewById<TextView>(R.id.formula_date_created).text.toString())
    }

    @Test
    fun addAndRowOpenTheEditor() {
        val formula = saved("x+y", 1)
        val activity = startApp().get()

        activity.main().findViewById<View>(R.id.add_formula).performClick()
        val add = shadowOf(activity).nextStartedActivity
        assertEquals(FormulaRedactorActivity::class.java.name, add.component!!.className)
        // The add button sends no ID extra, which the editor treats as a new formula.
        assertNull(add.getStringExtra(FormulaRedactorActivity.ID))

        rows(activity)[0].performClick()
        val open = shadowOf(activity).nextStartedActivity
        val editor = Robolectric.buildActivity(FormulaRedactorActivity::class.java, open).setup().get()
        assertEquals("x+y", editor.findViewById<TextView>(R.id.formula_text).text.toString())
        // A row's intent carries the formula id as a string, and an editor built from it shows the
        // stored latex.
        assertEquals(formula.id.toString(), open.getStringExtra(FormulaRedactorActivity.ID))
    }

    @Test
    fun longPressSharesOrRemoves() {
        val formula = saved("\\sqrt{2}", 1)
        val activity = startApp().get()

        rows(activity)[0].performLongClick()
        // A long press vibrates for 100 ms and opens a dialog whose item 0 shares and item 1
        // removes.
        assertEquals(100L, shadowOf(context.getSystemService(android.os.Vibrator::class.java)).milliseconds)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Sharing starts a chooser that wraps a text/plain intent carrying the latex as
        // EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("text/plain", share.type)
        assertEquals("\\sqrt{2}", share.getStringExtra(Intent.EXTRA_TEXT))

        rows(activity)[0].performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // Removing must empty both the adapter and the database without a restart of the screen.
        assertEquals(0, activity.main().findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        assertNull(LatexDatabase.getFormula(formula.id.toString()))
    }

    @Test
    fun settingsAndInfoButtons() {
        val activity = startApp().get()

        activity.main().findViewById<View>(R.id.settings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.main().findViewById<View>(R.id.info).performClick()
        val site = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals("https://www.latex-project.org/", site.dataString)
    }

    @Test
    fun adBannerHiddenOnceNoAdsIsSet() {
        val controller = startApp()
        val ad = controller.get().main().findViewById<View>(R.id.ad_view)
        assertEquals(View.VISIBLE, ad.visibility)

        QueryPreference.setNoAds(context, true)
        // Pause then resume is enough to hide the banner, so the screen reads the no-ads flag on
        // resume.
        controller.pause().resume()
        assertEquals(View.GONE, ad.visibility)

        // The earlier start set the flag, so it is reset; a fresh start with no-ads stored must
        // skip ad initialisation.
        MobileAds.initialized = false
        val next = startApp().get()
        assertFalse(MobileAds.initialized)
        assertEquals(View.GONE, next.main().findViewById<View>(R.id.ad_view).visibility)
    }

    @Test
    fun bottomSheetUsesSheetViewBehavior() {
        val sheet = startApp().get().main().findViewById<View>(R.id.bottom_sheet)
        // The behaviour is read from the sheet's CoordinatorLayout params, so the layout must name
        // SheetViewBehavior and init() must have run.
        val behavior = (sheet.layoutParams as CoordinatorLayout.LayoutParams).behavior

        assertTrue(behavior is SheetViewBehavior)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, (behavior as SheetViewBehavior).state)
    }
}
