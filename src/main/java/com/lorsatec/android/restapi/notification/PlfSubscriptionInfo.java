/*
 * Holds one notification subscription's details: its ID, status, URI, creation and expiry times,
 * the event filter paths, and a nested delivery-mode record with transport, address and encryption
 * settings. The outer class's delivery setters and getters forward to its single DeliveryMode
 * instance. Values written through the outer class or through getDeliveryMode() therefore land in
 * the same state. Three tracing values (request type, result code, connection ID) are set together
 * by setTracing and keep their sentinel defaults until then. isValidate checks only that an ID has
 * been set.
 */
package com.lorsatec.android.restapi.notification;

import com.ixlevan.android.notifications.ApiPath;

import java.util.ArrayList;

public class PlfSubscriptionInfo
{
    /**
     * Filters stay in the order they were added, and duplicates are not removed.
     */
    ArrayList<ApiPath> mEventFilters = new ArrayList<ApiPath>();
    String mID = "";
    DeliveryMode mDeliveryMode = new DeliveryMode();
    String mExpiredTime = "";
    String mStatus = "";
    String mCreationTime = "";
    String mUri = "";
    
    /**
     * The sentinels -1, -999 and 0 mean setTracing has not been called yet.
     */
    int mRequestType = -1;
    int mResultCode = -999;
    long mConnectionId = 0;

    /**
     * Each path goes through ApiPath.parse. A path for which parse returns null is dropped without
     * notice, so the list holds only parsed paths.
     */
    public void addEventFilters(final String path)
    {
        ApiPath returnedPath = ApiPath.parse(path);
        if(returnedPath != null)
        {
            mEventFilters.add(returnedPath);
        }
    }

    public void setId(final String id)
    {
        mID = id;
    }

    /**
     * Returns the shared instance itself, not a copy, so changes made on it show up in the outer
     * getters.
     */
    public DeliveryMode getDeliveryMode()
    {
        return mDeliveryMode;
    }

    public void setTransportType(final String transportType)
    {
        mDeliveryMode.setTransportType(transportType);
    }

    public void setEncryption(final boolean encryption)
    {
        mDeliveryMode.setEncryption(encryption);
    }

    public void setAddress(final String address)
    {
        mDeliveryMode.setAddress(address);
    }

    public void setSubscriberKey(final String subscriberKey)
    {
        mDeliveryMode.setSubscriberKey(subscriberKey);
    }

    public void setSecretKey(final String secretKey)
    {
        mDeliveryMode.setSecretKey(secretKey);
    }

    public void setEncryptionAlgorithm(final String encryptionAlgorithm)
    {
        mDeliveryMode.setEncryptionAlgorithm(encryptionAlgorithm);
    }

    public void setEncryptionKey(final String encryptionKey)
    {
        mDeliveryMode.setEncryptionKey(encryptionKey);
    }
    
    public void setExpirationTime(final String expirationTime)
    {
        mExpiredTime = expirationTime;
    }
    
    public void setStatus(final String status)
    {
        mStatus = status;
    }
    
    public void setCreationTime(final String creationTime)
    {
        mCreationTime = creationTime;
    }
    
    public void setUri(final String uri)
    {
        mUri = uri;
    }

    /**
     * Returns the live list, so a caller that adds or removes entries changes this subscription's
     * filters.
     */
    public ArrayList<ApiPath> getEventFilters()
    {
        return mEventFilters;
    }

    public String getId()
    {
        return mID;
    }

    public String getTransportType()
    {
        return mDeliveryMode.getTransportType();
    }

    public boolean getEncryption()
    {
        return mDeliveryMode.getEncryption();
    }

    public String getAddress()
    {
        return mDeliveryMode.getAddress();
    }

    public String getSubscriberKey()
    {
        return mDeliveryMode.getSubscriberKey();
    }

    public String getSecretKey()
    {
        return mDeliveryMode.getSecretKey();
    }

    public String getEncryptionAlgorithm()
    {
        return mDeliveryMode.getEncryptionAlgorithm();
    }

    public String getEncryptionKey()
    {
        return mDeliveryMode.getEncryptionKey();
    }
    
    public String getExpirationTime()
    {
        return mExpiredTime;
    }
    
    public String getStatus()
    {
        return mStatus;
    }
    
    public String getCreationTime()
    {
        return mCreationTime;
    }
    
    public String getUri()
    {
        return mUri;
    }
    
    public int getRequestType()
    {
        return mRequestType;
    }
    
    public int getResultCode()
    {
        return mResultCode;
    }
    
    public long getConnectionId()
    {
        return mConnectionId;
    }

    /**
     * Sets all three tracing values in one call so they always describe the same request.
     */
    public void setTracing(final int requestType, final int resultCode, final long connID)
    {
        mRequestType = requestType;
        mResultCode = resultCode;
        mConnectionId = connID;
    }

    /**
     * True only for a non-null, non-empty ID. No other field is checked, so a subscription with an
     * ID but blank delivery settings still counts as valid.
     */
    public boolean isValidate()
    {
        return mID != null && !mID.isEmpty();
    }

    /**
     * This is a non-static inner class, so an instance needs an enclosing PlfSubscriptionInfo.
     * Every string field starts as an empty string and encryption starts off.
     */
    public class DeliveryMode
    {
        String _transportType = "";
        boolean _encryption = false;
        String _address = "";
        String _subscriberKey = "";
        String _secretKey = "";
        String _encryptionAlgorithm = "";
        String _encryptionKey = "";

        /**
         * Reports whether any of the three encryption settings differs from the stored ones. While
         * a stored value is a string, a null argument counts as a change, because equals returns
         * false for null. For example, stored (true, "k1", "A") against (true, "k2", "A") returns
         * true from the key comparison alone.
         */
        public boolean isEncryptionChange(final boolean encryption,
            final String encryptionKey, final String encryptionAlgorithm)
        {
            return _encryption != encryption
                || !_encryptionKey.equals(encryptionKey)
                || !_encryptionAlgorithm.equals(encryptionAlgorithm);
        }

        public void setTransportType(final String transportType)
        {
            _transportType = transportType;
        }

        public void setEncryption(final boolean encryption)
        {
            _encryption = encryption;
        }

        public void setAddress(final String address)
        {
            _address = address;
        }

        public void setSubscriberKey(final String subscriberKey)
        {
            _subscriberKey = subscriberKey;
        }

        public void setSecretKey(final String secretKey)
        {
            _secretKey = secretKey;
        }

        public void setEncryptionAlgorithm(final String encryptionAlgorithm)
        {
            _encryptionAlgorithm = encryptionAlgorithm;
        }

        public void setEncryptionKey(final String encryptionKey)
        {
            _encryptionKey = encryptionKey;
        }

        public String getTransportType()
        {
            return _transportType;
        }

        public boolean getEncryption()
        {
            return _encryption;
        }

        public String getAddress()
        {
            return _address;
        }

        public String getSubscriberKey()
        {
            return _subscriberKey;
        }

        public String getSecretKey()
        {
            return _secretKey;
        }

        public String getEncryptionAlgorithm()
        {
            return _encryptionAlgorithm;
        }

        public String getEncryptionKey()
        {
            return _encryptionKey;
        }
    }
}
