package com.lambdaworks.redis.support;

import com.lambdaworks.redis.RedisConnectionPool;

import java.lang.reflect.Proxy;

public class PoolingProxyFactory {

    private PoolingProxyFactory() {
    }

    /**
     * Create a transparent pooling dynamic proxy for the connection type managed by the connection pool.
     * 
     * @param pool the connection pool to allocate/free connections
     * @param <T> connection type
     * @return never {@literal null}
     */
    @SuppressWarnings("unchecked")
    public static <T> T create(RedisConnectionPool<T> pool) {
        Class<? extends T> componentType = pool.getComponentType();
        TransparentPoolingInvocationHandler<T> invocationHandler = new TransparentPoolingInvocationHandler<T>(pool);
        return (T) Proxy.newProxyInstance(PoolingProxyFactory.class.getClassLoader(), new Class<?>[] { componentType },
                invocationHandler);
    }
}
