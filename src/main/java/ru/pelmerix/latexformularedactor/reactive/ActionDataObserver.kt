/*
 * Adapts a Kotlin callback to an RxJava Observer of ActionData. Each item is passed to next,
 * errors are ignored, and completion disposes the subscription stored by onSubscribe.
 */
package ru.pelmerix.latexformularedactor.reactive

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import ru.pelmerix.latexformularedactor.data.ActionData

open class ActionDataObserver(val next: (ActionData) -> Unit) : Observer<ActionData> {

    private lateinit var mDisposable: Disposable

    override fun onComplete() {
        mDisposable.dispose()
    }

    override fun onSubscribe(d: Disposable) {
        mDisposable = d
    }

    override fun onNext(message: ActionData) {
        next(message)
    }

    override fun onError(e: Throwable) {}
}
