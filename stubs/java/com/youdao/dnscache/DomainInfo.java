/*
 * Stand-in for the HTTP-DNS cache SDK (com.youdao.dnscache), which no package registry serves: one
 * cached address of a host.
 */
package com.youdao.dnscache;

public class DomainInfo {
    public String url;
}
