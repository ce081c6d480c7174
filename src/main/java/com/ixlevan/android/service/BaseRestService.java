/*
 * Holds what every REST service shares: a log tag from the runtime subclass's simple name, the
 * request factory it was built with, and a listener.
 */
package com.ixlevan.android.service;

public abstract class BaseRestService
{
    protected String tag;
    protected RestRequestFactory requestFactory;
    protected ServiceListener listener;

    public void setListener(ServiceListener listener)
    {
        this.listener = listener;
    }

    public BaseRestService(RestRequestFactory requestFactory)
    {
        tag = getClass().getSimpleName();
        this.requestFactory = requestFactory;
    }
}
