/*
 * Lists the loadable documents; each prints as its asset file name, so EULA gives eula.html.
 */
package com.ixlevan.eula

enum class Term(private val value: String) {
    EMERGENCY_CALLING("emergencycalling"),
    VOIP_EMERGENCY_CALLING("voipemergencycalling"),
    EULA("eula"),
    EULA_GLIP("eulaglip"),
    PRIVACY_POLICY("privacypolicy"),
    ;

    override fun toString() = "$value.html"
}
