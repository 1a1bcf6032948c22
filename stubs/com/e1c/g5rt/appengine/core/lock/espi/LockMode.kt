// Stand-in for the host platform's lock modes.
package com.e1c.g5rt.appengine.core.lock.espi

enum class LockMode {
    EXCLUSIVE,
    SHARED,
}
