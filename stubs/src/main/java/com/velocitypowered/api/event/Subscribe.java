package com.velocitypowered.api.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for Velocity's API: marks a plug-in method that the proxy calls with an event.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Subscribe {
}
