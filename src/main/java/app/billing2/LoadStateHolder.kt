/*
 * Groups six separately settable stage states, each starting at START, plus one shared busy flag.
 */
package app.billing2

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 记录各个loading message 所处于的状态
 */
class LoadStateHolder {
    
    var loadState: LoadState = LoadState.START
    var connectionState: LoadState = LoadState.START
    
    var productState: LoadState = LoadState.START
    
    var purchaseState: LoadState = LoadState.START
    
    var restoreState: LoadState = LoadState.START
    
    var setupState: LoadState = LoadState.START
    
    /**
     * AtomicBoolean, so threads can claim the flag with compareAndSet.
     */
    val busy = AtomicBoolean(false)
}
