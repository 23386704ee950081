/*
 * Authenticates Milton requests against an injected Spring Security AuthenticationProvider and
 * authorises them through an AuthorizationHandler. Username and password logins go to the
 * provider, and results are cached per credential pair in the "ad-users" cache of
 * userCacheManager. The Authentication returned by authenticate is what authorise later expects to
 * find in auth.getTag(), and its name and authorities are passed on to the handler. Digest
 * authentication is refused outright. The bean exists only when security.active-directory.enabled
 * is set.
 */
package com.renlelia.milton.spring.security;

import io.milton.http.Auth;
import io.milton.http.Request;
import io.milton.http.http11.auth.DigestResponse;
import io.milton.resource.Resource;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.ApplicationScope;

@Component
@ApplicationScope
@ConditionalOnProperty(prefix = "security.active-directory", name = "enabled", matchIfMissing = false)
public class AdSecurityManager implements io.milton.http.SecurityManager {

    private static final Logger LOG = LoggerFactory.getLogger(AdSecurityManager.class);

    @Autowired
    private AuthenticationProvider authenticationProvider;

    @Autowired
    private AuthorizationHandler authorizationHandler;

    @Autowired
    private MiltonSecurityConfigurer.Realm realm;


    @Override
    public Object authenticate(DigestResponse digestRequest) {
        // Clients are never offered digest because isDigestAllowed returns false, so reaching this
        // method is treated as an error rather than a failed login.
        LOG.error("digest authentication not permitted");
        throw new IllegalStateException("digest authentication not permitted");
    }


    /**
     * The default cache key combines user and password, so a different password for the same user
     * is a separate entry. userCacheManager allows null values, which means a failed login is also
     * cached until it expires.
     */
    @Override
    @Cacheable(cacheNames = "ad-users", cacheManager = "userCacheManager")
    public Object authenticate(String user, String password) {
        Authentication authentication = new UsernamePasswordAuthenticationToken(user, password);
        LOG.debug("authenticating user {}", user);
        try {
            authentication = authenticationProvider.authenticate(authentication);
        }
        catch (AuthenticationException e) {
            // Any provider rejection (bad credentials, locked account and so on) becomes null,
            // which the caller treats as failed authentication.
            authentication = null;
        }
        LOG.debug("authentication {}",
                (authentication != null && authentication.isAuthenticated()) ? "succeeded" : "failed");
        // Only a fully authenticated token is returned, so the tag that authorise receives is
        // always an authenticated Authentication.
        return (authentication != null && authentication.isAuthenticated()) ? authentication : null;
    }

    @Override
    public boolean authorise(Request request, Request.Method method, Auth auth, Resource resource) {
        if (auth == null) {
            LOG.trace("authorise: declining because there is no auth object");
            return false;
        }
        else if (auth.getTag() == null) {
            LOG.trace("authorise: declining because there is no auth.getTag() object");
            return false;
        }
        else if (!(auth.getTag() instanceof Authentication)) {
            // Here a foreign tag type is a hard error, whereas UserDetailsSecurityManager only
            // logs it and declines.
            throw new IllegalArgumentException("authorize: authentication type is not Authentication but " +
                    auth.getTag().getClass().getName());
        }
        else {
            LOG.trace("authorise: passing to authorizationHandler because there is an authenticated user " +
                    "associated with this request");
            Authentication authentication = (Authentication) auth.getTag();
            String userName = authentication.getName();
            Collection<? extends GrantedAuthority> authorities = authentication.getAuthorities();
            return authorizationHandler.authorize(request, method, resource, userName, authorities);
        }
    }


    /**
     * The host is ignored, and every host gets the one realm name from configuration.
     */
    @Override
    public String getRealm(String host) {
        return realm.getName();
    }


    @Override
    public boolean isDigestAllowed() {
        return false;
    }

}
