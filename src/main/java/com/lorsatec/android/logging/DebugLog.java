package com.lorsatec.android.logging;

/**
 * Same static calls as Logger3 (inherited), under the name that its callers use.
 */
public class DebugLog extends Logger3
{
}
