/*
 * Stores three app settings (editor text size, a launch counter and an ad-free flag) in the
 * default shared preferences, each through a get/set pair keyed by a private constant. Setters
 * write with apply(), so the new value is visible in memory at once and reaches disk in the
 * background.
 */
package ru.pelmerix.latexformularedactor

import android.content.Context
import android.preference.PreferenceManager

object QueryPreference {
    private const val PREF_TEXT_SIZE = "text_size"
    private const val PREF_ENTRIES_COUNT = "entries_count"
    private const val PREF_NO_ADS = "no_ads"

    fun getTextSize(context: Context): Int {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getInt(PREF_TEXT_SIZE, 18)
    }

    fun setTextSize(context: Context, query: Int){
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putInt(PREF_TEXT_SIZE, query)
            .apply()
    }

    /**
     * Reads 0 before any value is stored; MainActivity raises it by one on each fresh start until
     * it reaches 31.
     */
    fun getEntriesCount(context: Context): Int{
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getInt(PREF_ENTRIES_COUNT, 0)
    }

    fun setEntriesCount(context: Context, query: Int){
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putInt(PREF_ENTRIES_COUNT, query)
            .apply()
    }

    fun getNoAds(context: Context): Boolean{
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(PREF_NO_ADS, false)
    }

    fun setNoAds(context: Context, query: Boolean){
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putBoolean(PREF_NO_ADS, query)
            .apply()
    }
}
