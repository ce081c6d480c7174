package com.ixlevan.android.model;

/**
 * Base of the models that Gson fills from the REST replies.
 */
public class AbstractModel {
}
