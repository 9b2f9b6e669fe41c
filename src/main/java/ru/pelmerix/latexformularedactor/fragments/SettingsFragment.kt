/*
 * Sells three one-time donation products through the Play Billing client and forwards promo codes
 * from a dialog to a background task. The client is built in onCreate with the purchase listener
 * and connected in onViewCreated. Only after a successful connection are product details queried
 * and cached in skuDetailsMap, which unlocks the three buy buttons. launchBilling reads that
 * cache, so a purchase depends on the query having finished. Completed or already-owned purchases
 * turn ads off through QueryPreference, while the promo dialog returns its code to
 * onActivityResult under REQUEST_PROMO.
 */
package ru.pelmerix.latexformularedactor.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import ru.pelmerix.latexformularedactor.QueryPreference
import ru.pelmerix.latexformularedactor.R
import ru.pelmerix.latexformularedactor.dialogs.PromoDialog
import ru.pelmerix.latexformularedactor.http.PromoAsyncTask

class SettingsFragment : Fragment() {

  private lateinit var billingClient: BillingClient
  /**
   * Keyed by product id ("donate1", "donate2" or "donate5"); it is filled only by querySkuDetails
   * and read only by launchBilling.
   */
  private val skuDetailsMap = hashMapOf<String, SkuDetails>()
  /**
   * Holds the most recently started promo task; each accepted promo code replaces it.
   */
  private var promoTask: PromoAsyncTask? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // purchaseUpdateListener is a property initialised when the fragment is constructed, so it
    // already exists here even though it is declared further down.
    billingClient = BillingClient.newBuilder(activity!!)
      .setListener(purchaseUpdateListener)
      .enablePendingPurchases()
      .build()
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val v = inflater.inflate(R.layout.settings_fragment, container, false)

    v.findViewById<Button>(R.id.buy_1).setOnClickListener {
      launchBilling("donate1")
    }

    v.findViewById<Button>(R.id.buy_2).setOnClickListener {
      launchBilling("donate2")
    }

    v.findViewById<Button>(R.id.buy_5).setOnClickListener {
      launchBilling("donate5")
    }

    // Purchase buttons stay disabled until the product details are loaded
    v.findViewById<Button>(R.id.buy_1).isEnabled = false
    v.findViewById<Button>(R.id.buy_2).isEnabled = false
    v.findViewById<Button>(R.id.buy_5).isEnabled = false

    v.findViewById<Button>(R.id.button_promo).setOnClickListener{
      promo()
    }

    return v
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // A connection is started for each created view. A setup that is not OK only logs its response
    // code, so the buy buttons stay disabled.
    billingClient.startConnection(object : BillingClientStateListener {
      override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
          Log.d("MyTag", "response OK")
          querySkuDetails()
        }
        Log.d("MyTag", "response code=" +billingResult.responseCode)
      }
      override fun onBillingServiceDisconnected() {
      }
    })
  }

  /**
   * Receives the results of billing flows. Only purchases in the PURCHASED state count, so a list
   * holding nothing but pending purchases leaves ads on and shows no toast.
   */
  private val purchaseUpdateListener = PurchasesUpdatedListener { billingResult, purchases ->
    println("purchaseUpdateListener ${purchases?.size}")
    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
      var purchased = false

      for (purchase in purchases!!) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
          continue
        }
        purchased = true
        // Acknowledge the purchase if it hasn't already been acknowledged.
        if (!purchase.isAcknowledged) {
          val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
          val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener {
            println("${purchase.purchaseToken} unlock")
          }
          billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener)
        }
      }

      if (purchased) {
        QueryPreference.setNoAds(activity!!, true)
        Toast.makeText(activity!!, R.string.thanks_for_the_support, Toast.LENGTH_SHORT).show()
      }
    } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
      QueryPreference.setNoAds(activity!!, true)

      Toast.makeText(activity!!, R.string.ads_removed, Toast.LENGTH_SHORT).show()
    }
  }

   //Этот код запрашивает данные для каждого идентификатора продукта.
//При успехе код создает карту, связывающую каждый предмет SkuDetails
//с уникальным идентификатором продукта.
  private fun querySkuDetails() {
    val skuList = ArrayList<String>()
    skuList.add("donate1")
    skuList.add("donate2")
    skuList.add("donate5")
    val params = SkuDetailsParams.newBuilder()
    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

    // The callback arrives asynchronously and the view may be gone by then, which is why the
    // button lookups are null-safe.
    billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
// Process the result.
      if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
        // Each returned product is cached under its own id; all three buttons are enabled together
        // once the reply is OK.
        for (skuDetails in skuDetailsList!!) {
          skuDetailsMap[skuDetails.sku] = skuDetails
        }
        view?.findViewById<Button>(R.id.buy_1)?.isEnabled = true
        view?.findViewById<Button>(R.id.buy_2)?.isEnabled = true
        view?.findViewById<Button>(R.id.buy_5)?.isEnabled = true
      }
    }
  }

  fun launchBilling(skuId: String) {
    // Relies on the product's details having been cached by querySkuDetails; the buttons are
    // disabled until that happens.
    val billingFlowParams = BillingFlowParams.newBuilder()
      .setSkuDetails(skuDetailsMap.get(skuId)!!)
      .build()
    billingClient.launchBillingFlow(activity!!, billingFlowParams)
  }

  private fun promo() {
    val promoDialog = PromoDialog()
    // Setting the target fragment lets the dialog deliver its result to onActivityResult with
    // REQUEST_PROMO.
    promoDialog.setTargetFragment(this, REQUEST_PROMO)
    promoDialog.show(fragmentManager!!, "promo")
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Any result other than RESULT_OK returns here, before the super call is reached.
    if (resultCode != Activity.RESULT_OK) return

    when (requestCode) {
      REQUEST_PROMO -> {
        data!!.apply {
          // The code stored under PromoDialog.PROMO_CODE becomes the task's single argument.
          val promocode = getStringExtra(PromoDialog.PROMO_CODE)
          promoTask = PromoAsyncTask(activity!!)
          promoTask!!.execute(promocode)
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  companion object {
    const val REQUEST_PROMO = 0
  }
}
