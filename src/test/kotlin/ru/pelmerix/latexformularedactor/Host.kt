/*
 * Gives each Robolectric test the same starting point. prepareHost must run in every @Before,
 * because the database and the ads and billing flags are statics that would otherwise carry state
 * across tests. The other helpers start the app as the launcher does, store a formula directly and
 * poll the main looper for background results.
 */
package ru.pelmerix.latexformularedactor

import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.MobileAds
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import ru.pelmerix.latexformularedactor.activities.MainActivity
import ru.pelmerix.latexformularedactor.data.FormulaData
import ru.pelmerix.latexformularedactor.database.LatexDatabase

/** The host's part before each test: Robolectric creates no manifest providers, and statics outlive a test. */
fun prepareHost() {
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    LatexDatabase.isInit = false
    LatexDatabase(RuntimeEnvironment.getApplication())
    MobileAds.initialized = false
    // Purchase flows answer unpaid until a test sets another answer after this.
    BillingClient.testAnswer = BillingClient.BillingResponseCode.USER_CANCELED
}

/** Runs the main looper until condition holds (background work posts back to it), at most 10 s. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        ShadowLooper.idleMainLooper()
    }
    // Checked once more after the loop, so a timeout fails the test rather than returning quietly.
    assertTrue(condition())
}

/** A formula stored in the app's database. */
fun saved(latex: String, dateEdit: Long = 0) = FormulaData().apply {
    this.latex = latex
    this.dateEdit = dateEdit
    LatexDatabase.setFormula(this)
}

/** Starts the app as the launcher does. */
fun startApp(): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    ShadowLooper.idleMainLooper()
    return controller
}
