// Stand-in for the host platform's qualified names.
package com.e1c.g5rt.types.utils

import com.e1c.g5rt.utils.common.LangAlias

data class QName(val fullName: String) {
    val name: String
        get() = fullName.substringAfterLast('.')

    override fun toString(): String = fullName

    companion object {
        fun of(fullName: String): QName = QName(fullName)
    }
}

/** One name in Russian and English; names compare ignoring case, as the platform's names do. */
class QNames(private val ru: QName, private val en: QName) {
    fun ru(): QName = ru

    fun en(): QName = en

    fun enName(): String = en.fullName

    fun getName(lang: LangAlias = LangAlias.DEFAULT): String = if (lang == LangAlias.RU) ru.fullName else en.fullName

    fun hasQName(name: QName): Boolean =
        name.fullName.equals(ru.fullName, true) || name.fullName.equals(en.fullName, true)

    override fun equals(other: Any?): Boolean =
        other is QNames && other.en.fullName.equals(en.fullName, true) && other.ru.fullName.equals(ru.fullName, true)

    override fun hashCode(): Int = en.fullName.lowercase().hashCode()

    override fun toString(): String = en.fullName

    companion object {
        fun of(ru: String, en: String): QNames = QNames(QName(ru), QName(en))
    }
}
