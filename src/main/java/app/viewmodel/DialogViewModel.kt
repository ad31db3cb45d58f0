/*
 * Base ViewModel that turns coroutine failures caught by its shared handler into an error snackbar
 * event sent through postEvent, and disposes any held Rx subscriptions when cleared.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.swl.gopro.base_lib.utils.Event
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

abstract class DialogViewModel : ViewModel() {
    private val _messages = MutableLiveData<Event<ViewEvent>>()
    val flagEvents = MutableLiveData<Event<Boolean>>()

    private var disposable: CompositeDisposable? = null

    /**
     * Protected so subclasses can attach it to coroutines; it posts the default error message
     * rather than the exception text, and prints the exception to standard output.
     */
    protected val exceptionHandler: CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            postEvent(ViewEvent.ErrorSnackBar())
            println("CoroutineExceptionHandler got $exception")
        }
    }

    override fun onCleared() {
        // The ?. call skips disposal while the field is null; super.onCleared runs afterwards.
        disposable?.dispose()

        super.onCleared()
    }

    fun postEvent(event: ViewEvent) {
        // postValue may be called off the main thread; several posts before the main thread runs
        // deliver only the last.
        _messages.postValue( Event(event) )
    }

}
