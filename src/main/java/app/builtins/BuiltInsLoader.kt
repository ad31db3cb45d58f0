package app.builtins

import java.util.ServiceLoader

import jk.n_2

import ti.h0_2
import ti.m0_2

import vi.a_2
import vi.b_2
import vi.c_2

interface BuiltInsLoader {
    fun a(
        storageManager: n_2,
        module: h0_2,
        classDescriptorFactories: Iterable<b_2>,
        platformDependentDeclarationFilter: c_2,
        additionalClassPartsProvider: a_2,
        isFallback: Boolean
    ): m0_2

    companion object {
        // First implementation registered through ServiceLoader, resolved once.
        private val b: BuiltInsLoader by lazy(LazyThreadSafetyMode.PUBLICATION) {
            // With PUBLICATION, several threads may run this lookup at once, but all of them see
            // the first stored result.
            ServiceLoader.load(
                BuiltInsLoader::class.java,
                BuiltInsLoader::class.java.classLoader
            ).firstOrNull() ?: error(
                "No BuiltInsLoader implementation was found. " +
                        "Please ensure that the META-INF/services/ is not stripped from your application " +
                        "and that the Java virtual machine is not running under a security manager"
            )
        }

        /**
         * Every call returns the same cached instance.
         */
        fun a(): BuiltInsLoader = b
    }
}
