/*
 * Names an action with one of the two action constants and carries a mutable string map of its
 * parameters.
 */
package ru.pelmerix.latexformularedactor.data

class ActionData (private val actionName: String){

    private val data = mutableMapOf<String, String>()

    fun getActionName() = actionName

    fun getData() = data

    companion object{
        const val ACTION_UPDATE_DB = "ACTION_UPDATE_DB"
        const val ACTION_SET_TEXT_SIZE = "ACTION_SET_TEXT_SIZE"
    }

}
