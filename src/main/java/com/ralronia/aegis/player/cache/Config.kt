/*
 * Holds the cache size that VdoPreCacheManager passes with each preload request; the default is 5.
 */
package com.ralronia.aegis.player.cache

class Config {
    var cacheSize: Long = 5
}
