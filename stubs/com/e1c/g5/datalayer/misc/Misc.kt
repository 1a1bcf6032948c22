// Stand-in for the host platform's data-layer debug switch and resource helper.
package com.e1c.g5.datalayer.misc

const val DO_SLOW_CHECK: Boolean = true

inline fun <T : AutoCloseable?, R> T.use(block: (T) -> R): R {
    var failure: Throwable? = null
    try {
        return block(this)
    } catch (e: Throwable) {
        failure = e
        throw e
    } finally {
        if (this != null) {
            if (failure == null) {
                close()
            } else {
                try {
                    close()
                } catch (closeFailure: Throwable) {
                    failure.addSuppressed(closeFailure)
                }
            }
        }
    }
}
