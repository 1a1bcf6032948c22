/*
 * Declares the localized message templates used by the register runtime's exceptions. The i18n
 * factory builds one implementation, which is held in the companion. Its methods fill each
 * template's numbered placeholders with the call's arguments.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.internal

import com.e1c.g5.i18n.Localizable
import com.e1c.g5.i18n.LocalizableFactory
import com.e1c.g5.i18n.RuString

@Localizable
interface IMessageList {
    companion object MessageListHolder {
        /**
         * Created once when the companion is initialized and shared by every caller of
         * getMessageList.
         */
        private val messageList = LocalizableFactory.create(IMessageList::class.java)

        fun getMessageList(): IMessageList {
            return messageList
        }
    }

    @RuString("Отбор не инициализирован")
    fun filter_not_initialized(): String

    /**
     * Example: value "A", field "B", index 2 and expected "C" give a message naming record [2].
     */
    @RuString("Значение \"{0}\" поля \"{1}\" записи [{2}] не соответствует значению в отборе \"{3}\"")
    fun record_doesnt_match_filter(value: String, field: String, recordIndex: Int, expectedValue: String): String

    @RuString("Запись набора в базу данных нарушит уникальность записей в регистре сведений")
    fun not_unique_records_after_write(): String

    @RuString("Значения ключевых полей в записях [{0}] и [{1}] набора совпадают")
    fun not_unique_records_in_record_set(index1: Int, index2: Int): String

    @RuString("Значения ключевых полей в записи [{0}] набора совпадают со уже записанными значениями")
    fun not_unique_records_in_record_set_and_register(index1: Int): String

    @RuString("Значение \"{0}\" периода записи [{1}] является недопустимым")
    fun invalid_period_value(value: String, recordIndex: Int): String

    /**
     * The template holds a newline and tabs, so the key-field values start on their own indented
     * line.
     */
    @RuString("Записи регистра сведений \"{0}\" стали неуникальными.\n\t\tЗначения ключевых полей ({1}) нескольких неуникальных записей:\n\t\t{2}")
    fun not_unique_information_register_record(registerName: String, keyFields: String, keyFieldValues: String): String
}
