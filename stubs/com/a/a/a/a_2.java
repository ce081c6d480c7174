// Stand-in for the CWAC power-manager helper's entry under its obfuscated name (com.a.a.a.a_2):
// one vendor screen where the user can let an app run in the background.
package com.a.a.a;

import android.content.Intent;

public class a_2 {
    public final Intent intent;

    a_2(Intent intent) {
        this.intent = intent;
    }
}
