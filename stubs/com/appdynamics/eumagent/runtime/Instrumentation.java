// Stand-in for the AppDynamics mobile agent's Instrumentation entry point: user data went to the
// agent's server; here it does nothing.
package com.appdynamics.eumagent.runtime;

public class Instrumentation {
    public static void setUserData(String key, String value) { }
}
