/*
 * Base JSON body carrying an action name plus the fixed app name.
 */
package ru.pelmerix.latexformularedactor.http.data

open class LatexBaseData(
        val action: String,
        val appname: String = "ru.pelmerix.latexformularedactor")
