/*
 * Single callback that SystemMessageReceiver calls with each Event it builds.
 */
package com.netease.pushservice.event;

/**
 * 事件处理器
 */
public interface EventHandler
{
    void processEvent(Event event);
}
