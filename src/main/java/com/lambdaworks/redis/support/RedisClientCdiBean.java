package com.lambdaworks.redis.support;

import com.lambdaworks.redis.RedisClient;
import com.lambdaworks.redis.RedisURI;
import com.lambdaworks.redis.resource.ClientResources;

import java.lang.annotation.Annotation;
import java.util.Set;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;

class RedisClientCdiBean extends AbstractCdiBean<RedisClient> {

    RedisClientCdiBean(Bean<RedisURI> redisURIBean, Bean<ClientResources> clientResourcesBean, BeanManager beanManager,
            Set<Annotation> qualifiers, String name) {

        super(redisURIBean, clientResourcesBean, beanManager, qualifiers, name);
    }

    @Override
    public RedisClient create(CreationalContext<RedisClient> context) {

        CreationalContext<RedisURI> uriCreationalContext = beanManager.createCreationalContext(redisURIBean);
        RedisURI redisURI = (RedisURI) beanManager.getReference(redisURIBean, RedisURI.class, uriCreationalContext);

        if (clientResourcesBean != null) {
            ClientResources resources = (ClientResources) beanManager.getReference(clientResourcesBean, ClientResources.class,
                    uriCreationalContext);

            return RedisClient.create(resources, redisURI);
        }

        return RedisClient.create(redisURI);
    }

    @Override
    public void destroy(RedisClient instance, CreationalContext<RedisClient> context) {
        instance.shutdown();
    }

    @Override
    public Class<?> getBeanClass() {
        return RedisClient.class;
    }
}
