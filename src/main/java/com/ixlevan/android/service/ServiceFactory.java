/*
 * Creates REST services by class name through reflection, giving each one the single
 * DefaultRestRequestFactory held by this eagerly created singleton. getService needs a public
 * constructor taking one RestRequestFactory. Any reflective failure is logged and null is
 * returned, so callers must check for null.
 */
package com.ixlevan.android.service;

import com.lorsatec.android.logging.Logger3;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ServiceFactory
{
    private static ServiceFactory instance = new ServiceFactory();
    private RestRequestFactory requestFactory;

    public static ServiceFactory getInstance()
    {
        return instance;
    }

    private ServiceFactory()
    {

        requestFactory = new DefaultRestRequestFactory();
    }

    public BaseRestService getService(String classFullName) {

        BaseRestService service = null;
        Class<?> clazz = null;
        try
        {
            clazz = Class.forName(classFullName);
            // getConstructor finds only public constructors, so a non-public one ends in
            // NoSuchMethodException, a log entry and null.
            Constructor<?> constructor = clazz.getConstructor(RestRequestFactory.class);
            // The cast is not covered by the catches below: a class that does not extend
            // BaseRestService throws ClassCastException to the caller.
            service = (BaseRestService)constructor.newInstance(requestFactory);
        }
        catch (ClassNotFoundException e)
        {
            Logger3.errorWithStack("ServiceFactory", "getService", e);
        }
        catch (NoSuchMethodException e)
        {
            Logger3.errorWithStack("ServiceFactory", "getService", e);
        }
        catch (InstantiationException e)
        {
            Logger3.errorWithStack("ServiceFactory", "getService", e);
        }
        catch (IllegalAccessException e)
        {
            Logger3.errorWithStack("ServiceFactory", "getService", e);
        }
        catch (InvocationTargetException e)
        {
            Logger3.errorWithStack("ServiceFactory", "getService", e);
        }
        return service;
    }
}
