package app.builtins

import ti.e_2

/**
 * Checks the class id derived from the descriptor against builtInClassIds().
 */
fun BuiltInClassNames.isBuiltInType(classDescriptor: e_2): Boolean {
    // The id lookup runs only when x accepts the descriptor. A null id never matches.
    return wj.e_2.x(classDescriptor) && ak.c_2.k(classDescriptor)?.g() in builtInClassIds()
}
