/*
 * Stand-in for the HTTP-DNS cache SDK (com.youdao.dnscache), which no package registry serves. It
 * holds no server answers here, so every lookup misses and the caller falls back to its own
 * addresses.
 */
package com.youdao.dnscache;

public class DNSCache {
    private static final DNSCache INSTANCE = new DNSCache();

    public static DNSCache getInstance() {
        return INSTANCE;
    }

    /**
     * The cached addresses of a host, or null when none is cached.
     */
    public DomainInfo[] getDomainServerIp(String host) {
        return null;
    }
}
