package com.torretor.common.event;

/**
 * Marker for listener interfaces whose methods carry {@link EventID} and are called by
 * {@link EventCenter}.
 */
public interface IEventListener {
}
