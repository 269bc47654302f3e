/*
 * Builds a single JedisCluster handle in the constructor and returns that same handle from every
 * getJedis call.
 */
package com.norvatia.ml.wrapper.redis;

import com.zoho.conf.Configuration;

import java.util.HashSet;
import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/**
 * Builds a cluster handle over the nodes that "<prefix>.hostandport" lists as
 * host:port[,host:port...].
 */
public class Jediscluster {

	private final JedisCluster jedis;

	public Jediscluster(String prefix) {
		Set<HostAndPort> nodes = new HashSet<>();
		// Entries are trimmed, so "a:1, b:2" works; the HashSet drops repeated nodes, and an unset
		// key makes split throw a NullPointerException.
		for (String node : Configuration.getString(prefix + ".hostandport").split(",")) {
			nodes.add(HostAndPort.from(node.trim()));
		}
		jedis = new JedisCluster(nodes);
	}

	public JedisCluster getJedis() {
		return jedis;
	}
}
