/**
 * Stand-in for the framework's MApi cache types (stubs/, not the real framework): DISABLED never
 * caches, NORMAL answers a repeated request from the cache, DAILY does so until the day ends.
 */
package com.dianping.dataservice.mapi;

public enum CacheType {
    DISABLED, NORMAL, DAILY
}
