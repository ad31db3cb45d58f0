package app.builtins

import app.builtins.h_2

class DefaultBuiltIns(
    init: Boolean = true
) : h_2(jk.f_2("DefaultBuiltIns")) {
    
    /**
     * init = false skips f(false), leaving that call to the caller.
     */
    init {
        if (init) {
            f(false)
        }
    }
    
    companion object {
        /**
         * Shared instance, built eagerly with init = true.
         */
        private val i: DefaultBuiltIns = DefaultBuiltIns()

        fun a(): DefaultBuiltIns {
            return i
        }
    }
}
