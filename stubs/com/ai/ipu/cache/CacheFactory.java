package com.ai.ipu.cache;

import com.ai.ipu.cache.redis.IRedisCache;
import com.ai.ipu.server.connect.config.PushConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Stand-in for the outside cache framework's CacheFactory: a Redis cache over Jedis at the
 * redisHost/redisPort settings (default localhost:6379), whatever the cache name.
 */
public class CacheFactory {

	public enum CacheType {
		redis
	}

	private static IRedisCache redisCache;

	public static synchronized Object getCache(CacheType type, String cacheName) {
		if (redisCache == null) {
			String host = PushConfig.getValue("redisHost");
			String port = PushConfig.getValue("redisPort");
			final JedisPool pool = new JedisPool(host == null ? "localhost" : host,
					port == null ? 6379 : Integer.parseInt(port));
			redisCache = new IRedisCache() {
				public boolean delMapElement(String key, String[] fields) {
					try (Jedis jedis = pool.getResource()) {
						return jedis.hdel(key, fields) > 0;
					}
				}
			};
		}
		return redisCache;
	}

}
