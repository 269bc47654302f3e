/*
 * Creates one shared cluster handle at class load, named redis.cluster, and returns it to every
 * caller.
 */
package com.norvatia.ml.wrapper.redis;

import redis.clients.jedis.JedisCluster;

public class Redis {
	private static Jediscluster jedisCluster = new Jediscluster("redis.cluster");

	public static JedisCluster getCluster() {
		return jedisCluster.getJedis();
	}

}
