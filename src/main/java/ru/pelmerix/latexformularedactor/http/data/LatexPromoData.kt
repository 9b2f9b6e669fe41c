/*
 * JSON body with action latex_promo for the given promo code.
 */
package ru.pelmerix.latexformularedactor.http.data

class LatexPromoData(val promo: String) : LatexBaseData("latex_promo")
