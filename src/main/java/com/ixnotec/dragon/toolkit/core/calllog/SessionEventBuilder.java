package com.ixnotec.dragon.toolkit.core.calllog;

/**
 * Builds one application event of the call log.
 */
public interface SessionEventBuilder {
}
