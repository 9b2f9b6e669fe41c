/*
 * Process-wide event bus. next pushes ActionData into one PublishSubject, so each observer gets
 * only the items emitted after it subscribes. An observer can be limited to items whose action
 * name equals the filter.
 */
package ru.pelmerix.latexformularedactor.reactive

import io.reactivex.subjects.PublishSubject
import ru.pelmerix.latexformularedactor.data.ActionData

object ReactiveSubject {

    private val actionDataSubject: PublishSubject<ActionData> = PublishSubject.create()

    fun addSubscribe(observer: ActionDataObserver) {
        actionDataSubject.subscribe(observer)
    }

    fun addSubscribe(observer: ActionDataObserver, filter: String) {
        actionDataSubject.filter { it.getActionName() == filter }.subscribe(observer)
    }

    fun next(message: ActionData) {
        actionDataSubject.onNext(message)
    }

}
