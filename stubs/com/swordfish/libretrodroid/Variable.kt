// Stand-in for LibretroDroid (an emulator core and renderer, not rebuilt here): a core option.
package com.swordfish.libretrodroid

class Variable(var key: String? = null, var value: String? = null)
