package com.renlelia.spring.security;

import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;

/**
 * A part of the web security configuration; every bean of this type is applied by
 * {@link WebSecurityAutoConfiguration}, in {@link org.springframework.core.annotation.Order} order.
 */
public interface SpringSecurityConfigurer {

    /**
     * Both methods do nothing by default, so a configurer overrides only the one it needs. The
     * first argument is the calling configuration.
     */
    default void configure(WebSecurityAutoConfiguration configurer, HttpSecurity http) throws Exception {
    }

    default void configure(WebSecurityAutoConfiguration configurer, AuthenticationManagerBuilder auth)
            throws Exception {
    }
}
