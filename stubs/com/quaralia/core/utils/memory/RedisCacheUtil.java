// Stand-in for the maker's framework Redis helper: the members the steps call, on a real Redis through
// Jedis. Host and port come from the system properties redis.host and redis.port (default this machine).
package com.quaralia.core.utils.memory;

import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class RedisCacheUtil {
    private static final JedisPool POOL = new JedisPool(System.getProperty("redis.host", "127.0.0.1"),
            Integer.getInteger("redis.port", 6379));

    public void putByString(String key, String value) {
        try (Jedis jedis = POOL.getResource()) {
            jedis.set(key, value);
        }
    }

    public String getByString(String key) {
        try (Jedis jedis = POOL.getResource()) {
            return jedis.get(key);
        }
    }

    public void lpush(String key, List<String> values) {
        try (Jedis jedis = POOL.getResource()) {
            jedis.lpush(key, values.toArray(new String[0]));
        }
    }

    public void rpush(String key, String value) {
        try (Jedis jedis = POOL.getResource()) {
            jedis.rpush(key, value);
        }
    }

    public String rpop(String key) {
        try (Jedis jedis = POOL.getResource()) {
            return jedis.rpop(key);
        }
    }

    public void del(String key) {
        try (Jedis jedis = POOL.getResource()) {
            jedis.del(key);
        }
    }
}
