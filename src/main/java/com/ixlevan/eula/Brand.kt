/*
 * Lists the supported brands; each prints as its numeric id, which Eula matches against the
 * caller's brand id and uses as the asset folder name.
 */
package com.ixlevan.eula

enum class Brand(private val value: String) {
    /** Default brand id */
    RC_US("1210"),
    RC_EU("2010"),
    ATT_RC("3410"),
    ATT_GLIP("3420"),
    RC_CA("3610"),
    RC_UK("3710"),
    RC_AU("5010"),
    TELUS("7310"),
    BT("7710"),
    ;

    override fun toString() = value
}
