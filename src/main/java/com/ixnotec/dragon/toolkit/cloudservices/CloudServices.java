package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.calllog.CalllogManager;
import com.ixnotec.dragon.toolkit.core.calllog.CalllogSender;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

/**
 * A connection to the cloud speech server that runs transactions one at a time.
 */
public abstract class CloudServices {

    public enum ConnectionState {
        CONNECTED, DISCONNECTED
    }

    /**
     * Listener of the connection.
     */
    public interface CloudServicesListener {
    }

    /**
     * Creates the cloud services for the given configuration. The network library that reaches
     * the real server is not part of this build: the services come from the stand-in in stubs/
     * (CloudServicesStandIn), which serves the commands on this machine.
     */
    public static CloudServices createCloudServices(NMTContext context, CloudConfig config) {
        // A new instance is made on every call and receives context and config as passed.
        return new CloudServicesStandIn(context, config);
    }

    /**
     * Queues a transaction; among waiting transactions a higher priority goes first.
     */
    public abstract void addTransaction(Transaction transaction, int priority);

    public abstract NMTHandler getMainThreadHandler();

    public abstract ConnectionState getConnectionState();

    public abstract String getSessionID();

    public abstract String getUserID();

    public abstract String getClientID();

    public abstract String getUniqueID();

    public abstract NMTContext getContext();

    public abstract void connect();

    public abstract void warmUp();

    public abstract void release();

    public abstract void releaseAndWait();

    public abstract void setCloudServicesListener(CloudServicesListener listener);

    public abstract CalllogSender createCalllogSender(CalllogSender.SenderListener listener);

    public abstract void activateCalllogManager(CalllogManager calllogManager);

    protected abstract AccountManager getAccountManager();

    /**
     * Package-private abstract methods can be implemented only inside this package, so concrete
     * subclasses must live here.
     */
    abstract Object acquireNmspResource(ASSession session, Object resourceListener);

    abstract void releaseNmspResource();
}
