/*
 * Decides whether a named user holding the given authorities may apply an HTTP method to a Milton
 * resource, after authentication.
 */
package com.renlelia.milton.spring.security;

import io.milton.http.Request;
import io.milton.resource.Resource;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

public interface AuthorizationHandler {

    boolean authorize(Request request, Request.Method method, Resource resource,
              String user, Collection<? extends GrantedAuthority> authorities);
}
