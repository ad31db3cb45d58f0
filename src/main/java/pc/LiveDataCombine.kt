package pc

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * A LiveData of combine(a, b), recomputed whenever either source changes once both have a value.
 */
fun <A, B, R> combineLatest(a: LiveData<A>, b: LiveData<B>, combine: (A, B) -> R): LiveData<R> =
    MediatorLiveData<R>().apply {
        fun update() {
            val valueA = a.value ?: return
            val valueB = b.value ?: return
            value = combine(valueA, valueB)
        }
        addSource(a) { update() }
        addSource(b) { update() }
    }
