package rx

import a7.a_2
import a7.b_2

fun b_2.addTo(compositeDisposable: a_2): b_2 {
    compositeDisposable.b(this)
    return this
}
