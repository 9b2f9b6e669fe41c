/*
 * Promo server reply; defaults fill any fields missing from the JSON.
 */
package ru.pelmerix.latexformularedactor.http.data

class LatexPromoRequest(
        val state: Int = 0,
        val action: String = "",
        val result: String = "")
