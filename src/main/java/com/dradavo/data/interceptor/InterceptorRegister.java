/*
 * Spring injects every IDbSelectInterceptor bean into a static list that DbTable iterates on each
 * select.
 */
package com.dradavo.data.interceptor;

import com.dradavo.data.general.interceptor.IDbSelectInterceptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 已注册的查询拦截器：应用中的拦截器 bean 在启动时登记于此。
 */
@Component
public class InterceptorRegister {

    public static final List<IDbSelectInterceptor> dbSelectInterceptor = new CopyOnWriteArrayList<IDbSelectInterceptor>();

    /**
     * With no such beans the setter is skipped and the list stays empty.
     */
    @Autowired(required = false)
    public void setInterceptors(List<IDbSelectInterceptor> interceptors) {
        // Cleared first so a repeated injection replaces the list rather than appending to it.
        dbSelectInterceptor.clear();
        dbSelectInterceptor.addAll(interceptors);
    }
}
