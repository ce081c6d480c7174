// Stand-in for the Box Java SDK's REST exception under its obfuscated name (com.box.a.b.a_2):
// the request could not be made or its answer not read.
package com.box.a.b;

public class a_2 extends Exception {
    public a_2(Throwable cause) {
        super(cause);
    }
}
