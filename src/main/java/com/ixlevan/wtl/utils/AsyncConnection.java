package com.ixlevan.wtl.utils;

/**
 * A proxy connection whose result IAsyncConnectionListener receives; the probes now run through
 * AsyncSocket, so nothing creates one.
 */
public class AsyncConnection {
}
