/*
 * Holds only the provisioning object; getProvisioning returns null when the body has none, and
 * ClientInfoService.store checks for that.
 */
package com.ixlevan.android.service.response;

import com.ixlevan.android.model.clientInfo.Provisioning;

/**
 * Body of client-info: {"provisioning":{..}}.
 */
public class ClientInfoResponse extends AbstractResponse {
    private Provisioning provisioning;

    public Provisioning getProvisioning() {
        return provisioning;
    }
}
