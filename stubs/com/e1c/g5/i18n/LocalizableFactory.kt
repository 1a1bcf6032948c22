// Stand-in for the host platform's factory of localized message interfaces.
package com.e1c.g5.i18n

import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.math.BigDecimal
import java.text.MessageFormat
import java.util.Locale

object LocalizableFactory {
    @JvmStatic
    fun <T> create(messages: Class<T>): T {
        require(messages.isInterface && messages.isAnnotationPresent(Localizable::class.java)) {
            "${messages.name} is not a @Localizable interface"
        }
        val proxy = Proxy.newProxyInstance(messages.classLoader, arrayOf(messages)) { self, method, args ->
            when {
                method.declaringClass == Any::class.java -> objectMethod(self, messages, method, args)
                else -> format(method, args ?: emptyArray())
            }
        }
        return messages.cast(proxy)
    }

    private fun format(method: Method, args: Array<Any?>): String {
        val text = method.getAnnotation(RuString::class.java)?.value
            ?: throw UnsupportedOperationException("${method.name} has no @RuString text")
        // Arguments go in as plain strings, so numbers are not grouped by the locale (1234, not 1,234).
        val plain = args.map { arg ->
            when (arg) {
                null -> ""
                is BigDecimal -> arg.toPlainString()
                else -> arg.toString()
            }
        }.toTypedArray<Any>()
        return MessageFormat(text, Locale.ROOT).format(plain)
    }

    private fun objectMethod(self: Any, messages: Class<*>, method: Method, args: Array<Any?>?): Any =
        when (method.name) {
            "equals" -> self === args?.get(0)
            "hashCode" -> System.identityHashCode(self)
            else -> "${messages.simpleName}(localized)"
        }
}
