/*
 * Reads one bundled HTML term document from the Android assets and returns it as a string.
 * loadEula turns the brand and language strings into enum values, building the asset path
 * brand/language/term. It falls back to the brand's default language when needed and returns an
 * empty string on any IOException.
 */
package com.ixlevan.eula

import android.content.Context
import com.ixlevan.eula.Brand.*
import com.ixlevan.eula.Language.*
import runtime.collections.pairMapOf
import runtime.createLazy
import runtime.to
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

class Eula {

    companion object Loader {
        private val DEFAULT_LANG_MAP: Map<Brand, Language> by createLazy {
            pairMapOf(
                RC_US to EN_US,
                RC_EU to EN_US,
                ATT_RC to EN_US,
                ATT_GLIP to EN_US,
                RC_CA to EN_US,
                RC_UK to EN_US,
                RC_AU to EN_US,
                TELUS to EN_US,
                BT to EN_GB,
            )
        }

        @JvmStatic
        fun loadEula(context: Context, brandId: String, rcLang: String, term: Term): String =
            try {
                // An unknown brand id falls back to RC_US; matching compares each constant's
                // toString, so "1210" selects RC_US.
                val brand: Brand = Brand.values().firstOrNull { "$it" == brandId } ?: RC_US
                // The !! relies on every Brand having an entry in DEFAULT_LANG_MAP.
                val defaultLang: Language = DEFAULT_LANG_MAP[brand]!!
                val readLang = Language.values().firstOrNull {
                    "$it" == rcLang
                } ?: defaultLang

                // If the requested language folder lists no files, the brand's default folder is
                // read instead; for example, BT with "fr_FR" reads 7710/en_GB.
                val file = when (context.resources.assets.list("$brand/$readLang").isEmpty()) {
                    true -> DEFAULT_LANG_MAP[brand]!!
                    else -> readLang
                }

                var istr: InputStream = context.resources.assets.open("$brand/$file/$term")

                val buffer = ByteArrayOutputStream()
                val interBuff = ByteArray(4096)
                var i = -1

                // use closes the stream even when read throws; all bytes are collected before one
                // UTF-8 decode, so multi-byte characters split across 4096-byte chunks stay
                // intact.
                istr.use {
                    while ((istr.read(interBuff).also { i = it }) != -1) {
                        buffer.write(interBuff, 0, i)
                    }
                }
                String(buffer.toByteArray(), Charsets.UTF_8)
            } catch (e: IOException) {
                e.printStackTrace()
                ""
            }
    }
}
