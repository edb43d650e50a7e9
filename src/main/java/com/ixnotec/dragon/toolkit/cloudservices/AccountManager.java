package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * Account handling of the cloud services.
 */
public class AccountManager {
}
