/*
 * Pairs a code-remapping table with a set of key codes.
 */
package controller

import input.KeyCode

interface KeyMapping {
    val keyMap: Map<Int, Int>
    val keyCodes: Set<KeyCode>
}
