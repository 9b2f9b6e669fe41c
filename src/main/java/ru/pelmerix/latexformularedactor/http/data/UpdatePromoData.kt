/*
 * JSON body with action update_promo, sent once a code is accepted.
 */
package ru.pelmerix.latexformularedactor.http.data

class UpdatePromoData(val promo: String) : LatexBaseData("update_promo")
