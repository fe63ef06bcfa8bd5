/* Stand-in for Velocity's API: the order listeners of one event run in, earliest first. */
package com.velocitypowered.api.event;

public enum PostOrder {
    NORMAL, LAST
}
