package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * An account session of the cloud services.
 */
public class ASSession {
}
