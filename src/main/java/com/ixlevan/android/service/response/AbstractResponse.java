package com.ixlevan.android.service.response;

/**
 * Base of the REST response holders that gson fills.
 */
public abstract class AbstractResponse {
}
