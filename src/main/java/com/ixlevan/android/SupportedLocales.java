/*
 * Holds a fixed table of fourteen locale codes, each wrapped in an ExemptActivity.
 */
package com.ixlevan.android;

import com.lorsatec.android.locale.ExemptActivity;

public final class SupportedLocales {
    /**
     * en_US is the only entry passed true; every code puts an underscore between language and
     * region.
     */
    public static final ExemptActivity[] locales = {
            new ExemptActivity("en_US", true),
            new ExemptActivity("fr_FR", false),
            new ExemptActivity("en_GB", false),
            new ExemptActivity("de_DE", false),
            new ExemptActivity("fr_CA", false),
            new ExemptActivity("es_ES", false),
            new ExemptActivity("it_IT", false),
            new ExemptActivity("es_419", false),
            new ExemptActivity("en_AU", false),
            new ExemptActivity("ja_JP", false),
            new ExemptActivity("pt_BR", false),
            new ExemptActivity("zh_CN", false),
            new ExemptActivity("zh_TW", false),
            new ExemptActivity("zh_HK", false)
    };
}
