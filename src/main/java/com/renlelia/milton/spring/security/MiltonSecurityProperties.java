/*
 * Binds the milton.security.* properties: the authentication scheme name, the realm (default
 * milton) and the user cache limits, with helpers that test the scheme name case-insensitively.
 */
package com.renlelia.milton.spring.security;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "milton.security", ignoreUnknownFields = true)
public class MiltonSecurityProperties {

    /**
     * Null when unset, in which case isBasicAuthentication and isDigestAuthentication both return
     * false.
     */
    String authentication;

    String realm = "milton";

    UserCache userCache = new UserCache();

    public String getAuthentication() {
        return authentication;
    }

    public void setAuthentication(String authentication) {
        this.authentication = authentication;
    }

    public boolean isBasicAuthentication() {
        // The constant is on the left, so a null scheme gives false instead of a
        // NullPointerException; BASIC and Basic match too.
        return "basic".equalsIgnoreCase(authentication);
    }

    public boolean isDigestAuthentication() {
        return "digest".equalsIgnoreCase(authentication);
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public UserCache getUserCache() {
        return userCache;
    }

    public void setUserCache(UserCache userCache) {
        this.userCache = userCache;
    }

    /**
     * Bound under milton.security.user-cache; for example milton.security.user-cache.timeout=1
     * sets timeout to 1.
     */
    public static class UserCache {

        /** seconds an authenticated user stays cached */
        long timeout = 300;

        /** most users cached at once */
        long size = 1000;

        public long getTimeout() {
            return timeout;
        }

        public void setTimeout(long timeout) {
            this.timeout = timeout;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }
}
