// Stand-in for the host platform's language alias.
package com.e1c.g5rt.utils.common

enum class LangAlias {
    RU,
    EN;

    companion object {
        val DEFAULT = EN
    }
}
