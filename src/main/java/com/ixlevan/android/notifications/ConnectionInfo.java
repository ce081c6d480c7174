/*
 * Holds one connection's data: a type fixed at construction, its creation time in milliseconds, a
 * subscribe request, and two integer states. toString reports the type, the connection state and
 * the creation time, but not the state field or the request.
 */
package com.ixlevan.android.notifications;

import com.lorsatec.android.restapi.notification.PlfSubscribeBaseRequest;

class ConnectionInfo {
    private int state = 4;
    private int connectionType = -1;
    private PlfSubscribeBaseRequest request;
    private int connectionState = 1;
    private long createdTime = 0;

    public ConnectionInfo(int type) {
        this.connectionType = type;
        this.createdTime = System.currentTimeMillis();
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setRequest(PlfSubscribeBaseRequest request) {
        this.request = request;
    }

    public PlfSubscribeBaseRequest getRequest() {
        return request;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    @Override
    public String toString() {
        // The capacity of 20 is only the starting size; the builder grows when the appended text
        // is longer.
        StringBuilder sb = new StringBuilder(20);
        sb.append("connection type:");
        sb.append(connectionType);
        sb.append(", connection state:");
        sb.append(connectionState);
        sb.append(", created time:");
        sb.append(createdTime);

        return sb.toString();
    }

}
