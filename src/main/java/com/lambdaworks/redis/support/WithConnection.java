package com.lambdaworks.redis.support;

import com.lambdaworks.redis.RedisConnectionPool;

public abstract class WithConnection<T> {

    public WithConnection(RedisConnectionPool<T> pool) {
        T connection = pool.allocateConnection();
        try {
            run(connection);
        } finally {
            pool.freeConnection(connection);
        }
    }

    protected abstract void run(T connection);
}
