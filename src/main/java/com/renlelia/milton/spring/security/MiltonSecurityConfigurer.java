/*
 * Configures Spring Security for Milton requests when milton.enabled is "true". It selects either
 * HTTP digest or HTTP basic authentication from MiltonSecurityProperties, installs the matching
 * filter and entry point, and lets OPTIONS and /error through without login. For digest it also
 * registers the "userDetailsServiceBean" UserDetailsService with the authentication manager. It
 * exposes the userCacheManager used by the security managers' @Cacheable logins, and a Realm bean
 * so that Milton and the entry points report the same realm name. @Order(200) places it among the
 * other SpringSecurityConfigurer beans.
 */
package com.renlelia.milton.spring.security;

import com.google.common.cache.CacheBuilder;
import com.renlelia.spring.security.SpringSecurityConfigurer;
import com.renlelia.spring.security.WebSecurityAutoConfiguration;

import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.cache.SpringCacheBasedUserCache;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.authentication.www.DigestAuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.DigestAuthenticationFilter;
import org.springframework.stereotype.Component;

@Component
@EnableConfigurationProperties(MiltonSecurityProperties.class)
@ConditionalOnProperty(prefix = "milton", name = "enabled", havingValue = "true", matchIfMissing = false)
@Order(200)
public class MiltonSecurityConfigurer implements SpringSecurityConfigurer {

    private static final Logger LOG = LoggerFactory.getLogger(MiltonSecurityConfigurer.class);

    @Autowired
    private MiltonSecurityProperties securityProperties;

    @Autowired
    private ApplicationContext appContext;

    @Autowired
    private AuthenticationManager authenticationManager;


    @Override
    public void configure(WebSecurityAutoConfiguration configurer, HttpSecurity http) throws Exception {

        // Without this, Spring Security's CSRF filter would reject PUT, DELETE and other
        // state-changing requests that carry no CSRF token.
        http.csrf().disable();

        // For basic authentication, paths under /basic are left unauthenticated
        if (securityProperties.isDigestAuthentication()) {
            // Digest is tested first, so if both flags are set digest wins. One entry point
            // instance is shared by the filter and by exception handling, so every challenge
            // carries the same realm, key and nonce rules.
            DigestAuthenticationEntryPoint digestAuthenticationEntryPoint = digestAuthenticationEntryPoint();
            http.addFilter(digestAuthenticationFilter(configurer.userDetailsServiceBean(), digestAuthenticationEntryPoint))
                    .exceptionHandling().authenticationEntryPoint(digestAuthenticationEntryPoint).and().httpBasic();
        }
        else if (securityProperties.isBasicAuthentication()) {
            BasicAuthenticationEntryPoint basicAuthenticationEntryPoint = basicAuthenticationEntryPoint();
            http.addFilter(basicAuthenticationFilter(authenticationManager, basicAuthenticationEntryPoint))
                    .exceptionHandling().authenticationEntryPoint(basicAuthenticationEntryPoint).and()
                    .authorizeRequests().antMatchers("/basic/**").permitAll().and().httpBasic();
        }
        else {
            // Neither flag set means no authentication scheme, so configuration fails at startup
            // instead of leaving the endpoints open.
            throw new AuthenticationServiceException("missing or invalid authentication type " +
                    securityProperties.getAuthentication());
        }
        LOG.info("activated {} authentication", securityProperties.getAuthentication());

        // Preflight OPTIONS requests and the error page carry no credentials, so they must be
        // reachable without a challenge.
        http.authorizeRequests().antMatchers(HttpMethod.OPTIONS).permitAll()
                .antMatchers("/error").permitAll();
    }


    /**
     * Only digest needs a UserDetailsService here, because the filter must look up each user's
     * password. Basic uses the injected AuthenticationManager as it is.
     */
    @Override
    public void configure(WebSecurityAutoConfiguration configurer, AuthenticationManagerBuilder auth) throws Exception {

        if (securityProperties.isDigestAuthentication()) {

            // A bean of type UserDetailsService must be defined under this name
            auth.userDetailsService(appContext.getBean("userDetailsServiceBean", UserDetailsService.class));
        }
    }


    /**
     * Loaded users are cached in a plain ConcurrentMapCache named "davUsers". It is separate from
     * the userCacheManager caches and has none of their timeout or size limits.
     */
    private Filter digestAuthenticationFilter(UserDetailsService userDetailsService,
                                              DigestAuthenticationEntryPoint digestEntryPoint) throws Exception {
        DigestAuthenticationFilter filter = new DigestAuthenticationFilter();
        filter.setUserDetailsService(userDetailsService);
        filter.setAuthenticationEntryPoint(digestEntryPoint);
        filter.setUserCache(new SpringCacheBasedUserCache(new ConcurrentMapCache("davUsers")));
        return filter;
    }


    private DigestAuthenticationEntryPoint digestAuthenticationEntryPoint() {
        DigestAuthenticationEntryPoint entryPoint = new DigestAuthenticationEntryPoint();
        // The realm must match the Realm bean used by the Milton security managers, since both
        // come from the same property.
        entryPoint.setRealmName(securityProperties.getRealm());
        entryPoint.setKey("acegi");
        // The key is mixed into each nonce. After 10 seconds a nonce expires and the client is
        // re-challenged with a stale flag, so it must re-hash with a fresh nonce.
        entryPoint.setNonceValiditySeconds(10);
        return entryPoint;
    }


    private BasicAuthenticationFilter basicAuthenticationFilter(AuthenticationManager authenticationManager,
                                                                AuthenticationEntryPoint authenticationEntryPoint)
            throws Exception {
        return new BasicAuthenticationFilter(authenticationManager, authenticationEntryPoint);
    }


    private BasicAuthenticationEntryPoint basicAuthenticationEntryPoint() {
        BasicAuthenticationEntryPoint entryPoint = new BasicAuthenticationEntryPoint();
        entryPoint.setRealmName(securityProperties.getRealm());
        return entryPoint;
    }

    /**
     * Creates the cache manager used to cache authenticated users, with entries expiring
     * after the configured timeout and bounded by the configured size. A failed sign-in is cached as null.
     */
    @Bean
    public CacheManager userCacheManager() {
        // The settings are read once when the bean is built. Each named cache, such as "ad-users",
        // is then created lazily on first use with those limits.
        final MiltonSecurityProperties.UserCache userCache = securityProperties.getUserCache();
        ConcurrentMapCacheManager cacheManager = new ConcurrentMapCacheManager() {

            // For example, with a timeout of 300 and a size of 1000, each entry is dropped 300
            // seconds after it was written. Guava may also evict entries as the count nears 1000.
            protected Cache createConcurrentMapCache(final String name) {
                return new ConcurrentMapCache(name,
                        CacheBuilder.newBuilder()
                                .expireAfterWrite(userCache.getTimeout(), TimeUnit.SECONDS)
                                .maximumSize(userCache.getSize())
                                .build().asMap(), true);
            }
        };
        return cacheManager;
    }


    /**
     * Both security managers inject this bean, so the realm Milton reports equals the one in the
     * Spring entry points.
     */
    @Bean
    public Realm securityRealm() {
        return new Realm(securityProperties.getRealm());
    }


    /**
     * Its constructor is package-private, so instances come only from securityRealm within this
     * package.
     */
    public static class Realm {

        private String name;

        Realm(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
