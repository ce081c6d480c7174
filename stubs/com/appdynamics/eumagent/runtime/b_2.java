// Stand-in for the AppDynamics mobile agent's obfuscated "instrumented" flag
// (com.appdynamics.eumagent.runtime.b_2): the agent's rewritten classes set it once they load.
package com.appdynamics.eumagent.runtime;

public class b_2 {
    public static boolean a;
}
