/*
 * Holds one stored formula. The no-argument constructor makes a new record with a random id and
 * the current creation time, while the id constructors rebuild existing rows.
 */
package ru.pelmerix.latexformularedactor.data

import java.util.UUID

class FormulaData {
    lateinit var id: UUID
    var dateCreated: Long = 0
    var dateEdit: Long = 0
    var latex: String? = null

    constructor(){
        id = UUID.randomUUID()
        dateCreated = System.currentTimeMillis()
        dateEdit = 0
        latex = null
    }

    constructor(id: UUID){
        this.id = id
    }

    constructor(uuidString: String) : this(UUID.fromString(uuidString))
}
