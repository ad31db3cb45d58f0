/*
 * Returns a new Matrix on each call, serving as a lazy initializer.
 */
package com.game.boy.utils

import android.graphics.Matrix

object MatrixProvider : () -> Matrix {

    override fun invoke(): Matrix {
        return Matrix()
    }

}
