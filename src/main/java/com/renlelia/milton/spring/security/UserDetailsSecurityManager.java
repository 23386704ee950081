/*
 * Authenticates Milton requests against users from an injected UserDetailsService and authorises
 * them through an AuthorizationHandler. Basic logins compare the supplied password with the stored
 * one, and digest logins recompute the expected response from the stored password. Either path
 * returns the UserDetails object, which authorise expects in auth.getTag() and unpacks into name
 * and authorities for the handler. The bean exists only when
 * security.in-memory-user-details.enabled is set.
 */
package com.renlelia.milton.spring.security;

import io.milton.http.Auth;
import io.milton.http.Request;
import io.milton.http.http11.auth.DigestGenerator;
import io.milton.http.http11.auth.DigestResponse;
import io.milton.resource.Resource;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.ApplicationScope;

@Component
@ApplicationScope
@ConditionalOnProperty(prefix = "security.in-memory-user-details", name = "enabled", matchIfMissing = false)
public class UserDetailsSecurityManager implements io.milton.http.SecurityManager {

    private static final Logger LOG = LoggerFactory.getLogger(UserDetailsSecurityManager.class);

    @Autowired
    private UserDetailsService userDetailsService;

    @Autowired
    private AuthorizationHandler authorizationHandler;

    @Autowired
    private MiltonSecurityConfigurer.Realm realm;

    /**
     * Created on the first call to getDigestGenerator and then reused for every later digest
     * check.
     */
    private DigestGenerator digestGenerator = null;


    @Override
    public Object authenticate(DigestResponse digestRequest) {
        DigestGenerator digestGenerator = getDigestGenerator();
        if (digestGenerator == null) {
            LOG.error("digest authentication not permitted");
            throw new IllegalStateException("digest authentication not permitted");
        }
        String user = digestRequest.getUser();
        UserDetails userDetails = loadUser(user);
        if (userDetails == null) {
            LOG.debug("user not found: {}", user);
            return null;
        }
        // The stored password is the secret for recomputing the response, so it must be stored in
        // a form the digest calculation can use. A match returns the UserDetails, and any mismatch
        // returns null.
        String serverResponse = digestGenerator.generateDigest(digestRequest, userDetails.getPassword());
        String clientResponse = digestRequest.getResponseDigest();
        return (serverResponse.equals(clientResponse)) ? userDetails : null;
    }


    /**
     * An unknown user becomes null so that both authenticate methods can report a failed login.
     * Other exceptions from the service propagate.
     */
    private UserDetails loadUser(String user) {
        try {
            return userDetailsService.loadUserByUsername(user);
        }
        catch (UsernameNotFoundException e) {
            return null;
        }
    }


    private DigestGenerator getDigestGenerator() {
        if (digestGenerator == null) {
            digestGenerator = new DigestGenerator();
        }
        return digestGenerator;
    }


    @Override
    @Cacheable(cacheNames = "ad-users", cacheManager = "userCacheManager")
    public Object authenticate(String user, String password) {
        LOG.debug("authenticate: {}", user);
        UserDetails userDetails = loadUser(user);
        if (userDetails == null) {
            LOG.debug("user not found: {}", user);
            return null;
        }
        // This is an exact string comparison with the password as stored, with no encoder applied.
        return (userDetails.getPassword().equals(password)) ? userDetails : null;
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
        else if (!(auth.getTag() instanceof UserDetails)) {
            // A foreign tag type is logged and declined here, unlike AdSecurityManager, which
            // throws.
            LOG.warn("authorize: authentication type is not UserDetails but {}",
                    auth.getTag().getClass().getName());
            return false;
        }
        else {
            LOG.trace("authorise: passing to authorizationHandler because there is an authenticated user " +
                    "associated with this request");
            UserDetails userDetails = (UserDetails) auth.getTag();
            String userName = userDetails.getUsername();
            Collection<? extends GrantedAuthority> authorities = userDetails.getAuthorities();
            return authorizationHandler.authorize(request, method, resource, userName, authorities);
        }
    }


    @Override
    public String getRealm(String host) {
        return realm.getName();
    }


    @Override
    public boolean isDigestAllowed() {
        // getDigestGenerator creates the generator on demand, so this always returns true and
        // clients are offered digest.
        return (getDigestGenerator() != null);
    }

}
