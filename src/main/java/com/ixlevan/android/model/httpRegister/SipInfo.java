/*
 * Holds SIP connection settings as public fields: credentials, a domain, primary and backup
 * outbound proxies in IPv4 and IPv6 forms, a transport, a certificate and a switch-back interval.
 */
package com.ixlevan.android.model.httpRegister;

public class SipInfo{
    /**
     * The only numeric field; it defaults to 0 until assigned.
     */
    public int switchBackInterval;
    public String username;
    public String password;
    public String domain;
    public String outboundProxy;
    public String outboundProxyIPv6;
    public String outboundProxyBackup;
    public String outboundProxyIPv6Backup;
    public String transport;
    public String certificate;

    @Override
    public String toString() {
        // The order of the values differs from the field declarations: transport and certificate
        // come before the backup proxies, and switchBackInterval comes last through %d. Any null
        // string prints as "null", and each format specifier must stay aligned with its argument
        // in the list below.
        return String.format(
                "SipInfo: username: %s password: %s domain: %s outboundProxy: %s outboundProxyIPv6: %s transport %s certificate: %s outboundProxyBackup: %s outboundProxyIPv6Backup: %s switchBackInterval: %d",
                username,
                password,
                domain,
                outboundProxy,
                outboundProxyIPv6,
                transport,
                certificate,
                outboundProxyBackup,
                outboundProxyIPv6Backup,
                switchBackInterval);
    }
}
