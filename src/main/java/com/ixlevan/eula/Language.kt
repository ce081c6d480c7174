/*
 * Lists the supported locale codes; each prints as its code, which is matched against the caller's
 * language string and used as an asset folder name.
 */
package com.ixlevan.eula

enum class Language(private val value: String) {
    DE_DE("de_DE"),
    EN_CA("en_CA"),
    EN_GB("en_GB"),
    EN_US("en_US"),
    EN_AU("en_AU"),
    ES_419("es_419"),
    ES_ES("es_ES"),
    FR_CA("fr_CA"),
    FR_FR("fr_FR"),
    IT_IT("it_IT"),
    JA_JP("ja_JP"),
    PT_BR("pt_BR"),
    ZH_CN("zh_CN"),
    ZH_HK("zh_HK"),
    ZH_TW("zh_TW"),
    ;

    override fun toString() = value
}
