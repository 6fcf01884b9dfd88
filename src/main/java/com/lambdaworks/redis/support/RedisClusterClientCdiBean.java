package com.lambdaworks.redis.support;

import com.lambdaworks.redis.RedisURI;
import com.lambdaworks.redis.cluster.RedisClusterClient;
import com.lambdaworks.redis.resource.ClientResources;

import java.lang.annotation.Annotation;
import java.util.Set;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;

class RedisClusterClientCdiBean extends AbstractCdiBean<RedisClusterClient> {

    public RedisClusterClientCdiBean(Bean<RedisURI> redisURIBean, Bean<ClientResources> clientResourcesBean,
            BeanManager beanManager, Set<Annotation> qualifiers, String name) {

        super(redisURIBean, clientResourcesBean, beanManager, qualifiers, name);
    }

    @Override
    public RedisClusterClient create(CreationalContext<RedisClusterClient> context) {

        CreationalContext<RedisURI> uriCreationalContext = beanManager.createCreationalContext(redisURIBean);
        RedisURI redisURI = (RedisURI) beanManager.getReference(redisURIBean, RedisURI.class, uriCreationalContext);

        if (clientResourcesBean != null) {
            ClientResources resources = (ClientResources) beanManager.getReference(clientResourcesBean, ClientResources.class,
                    uriCreationalContext);

            return RedisClusterClient.create(resources, redisURI);
        }

        return RedisClusterClient.create(redisURI);
    }

    @Override
    public void destroy(RedisClusterClient instance, CreationalContext<RedisClusterClient> context) {
        instance.shutdown();
    }

    @Override
    public Class<?> getBeanClass() {
        return RedisClusterClient.class;
    }
}
