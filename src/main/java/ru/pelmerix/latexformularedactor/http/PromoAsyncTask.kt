/*
 * Redeems a promo code off the main thread. It sends a latex_promo check to the promo server. If
 * the reply is neither an error nor state 1, it stores the no-ads flag and posts update_promo to
 * the same endpoint. The Int code chosen in doInBackground becomes a toast in onPostExecute, which
 * runs on the main thread.
 */
package ru.pelmerix.latexformularedactor.http

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import ru.pelmerix.latexformularedactor.QueryPreference
import ru.pelmerix.latexformularedactor.R
import ru.pelmerix.latexformularedactor.http.data.LatexPromoData
import ru.pelmerix.latexformularedactor.http.data.LatexPromoRequest
import ru.pelmerix.latexformularedactor.http.data.UpdatePromoData

class PromoAsyncTask(val context: Context) : AsyncTask<String, Int, Int>() {

    override fun doInBackground(vararg params: String?): Int? {

        // Only the first argument is used, and execute must be given a non-null code or this
        // throws.
        val promo = params[0]!!
        val promoData = Gson().toJson(LatexPromoData(promo))
        val promoRequest =
            HttpHelper.request(PREFIX_URL + PROMO_URL, promoData)
        val latexPromoRequest = Gson().fromJson(promoRequest, LatexPromoRequest::class.java)

        if (latexPromoRequest.result == "error")
            return REQUEST_ERROR

        if (latexPromoRequest.state == 1)
            return REQUEST_STATE_ERROR

        // The flag is saved before the update call, so a failure in that second request leaves it
        // set.
        QueryPreference.setNoAds(context, true)

        val updatePromoData = Gson().toJson(UpdatePromoData(promo))
        val requestAnswer =
            HttpHelper.request(PREFIX_URL + PROMO_URL, updatePromoData)
        Log.d("MyTag", requestAnswer)

        return REQUEST_OK
    }

    override fun onPostExecute(result: Int?) {
        // A code other than the three constants shows no toast.
        when (result!!) {
            REQUEST_ERROR -> {
                Toast.makeText(context, R.string.error_http, Toast.LENGTH_SHORT).show()
            }
            REQUEST_STATE_ERROR -> {
                Toast.makeText(context, R.string.error_state, Toast.LENGTH_SHORT).show()
            }
            REQUEST_OK -> {
                Toast.makeText(context, R.string.ads_removed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        // The promo.url system property points the app at another promo server.
        val PREFIX_URL: String get() = System.getProperty("promo.url", "https://promo-service.example")
        const val PROMO_URL = "/apps/latex_promo.php"
        const val REQUEST_ERROR = 1
        const val REQUEST_STATE_ERROR = 2
        const val REQUEST_OK = 0
    }
}
