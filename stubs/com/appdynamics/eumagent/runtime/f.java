// Stand-in for the AppDynamics mobile agent's obfuscated reporting calls
// (com.appdynamics.eumagent.runtime.f): breadcrumbs and caught exceptions went to the agent's
// server; here they do nothing.
package com.appdynamics.eumagent.runtime;

public class f {
    public static void a(String breadcrumb) { }

    public static void a(Throwable exception, int severity) { }
}
