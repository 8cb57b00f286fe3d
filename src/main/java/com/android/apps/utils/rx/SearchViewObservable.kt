/*
 * Turns a SearchView's text changes into an Observable by pushing each new query into a
 * PublishSubject.
 */
package com.android.apps.utils.rx

import androidx.appcompat.widget.SearchView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Each change of the search view's query text.
 */
fun SearchView.fromSearchView(): Observable<String> {
    val subject = PublishSubject.create<String>()
    setOnQueryTextListener(object : SearchView.OnQueryTextListener {
        // Returning false leaves submit to the SearchView itself. Only changes to the text are
        // emitted, and a subscriber sees only those made after it subscribes.
        override fun onQueryTextSubmit(query: String): Boolean = false

        override fun onQueryTextChange(newText: String): Boolean {
            subject.onNext(newText)
            return true
        }
    })
    return subject
}
