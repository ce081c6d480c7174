// Stand-in for the AppDynamics mobile agent's obfuscated OkHttp hook
// (com.appdynamics.eumagent.runtime.b.a_2.c_2.a_3.a_4): the agent tagged each request builder with
// its correlation headers; here the builder is left as it is.
package com.appdynamics.eumagent.runtime.b.a_2.c_2.a_3;

import okhttp3.Request;

public class a_4 {
    public static void a(Request.Builder builder) { }
}
