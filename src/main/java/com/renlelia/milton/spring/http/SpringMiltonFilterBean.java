/*
 * Routes each servlet request either down the filter chain, when its path inside the context
 * starts with a configured excluded prefix, or into a milton HttpManager. The manager is built
 * once, on first use, from an HttpManagerBuilder bean that is itself resolved only at that moment.
 * It is kept in a volatile field and created under a lock, so concurrent first requests share one
 * instance.
 */
package com.renlelia.milton.spring.http;

import com.renlelia.milton.spring.MiltonProperties;

import io.milton.config.HttpManagerBuilder;
import io.milton.http.HttpManager;
import io.milton.servlet.ServletRequest;
import io.milton.servlet.ServletResponse;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Hands each request to the milton {@link HttpManager}, unless its path lies under one of
 * {@link MiltonProperties#getExcludePaths()}.
 */
@Component
public class SpringMiltonFilterBean extends OncePerRequestFilter {

    private final ObjectProvider<HttpManagerBuilder> httpManagerBuilder;

    private final MiltonProperties miltonProperties;

    private volatile HttpManager httpManager;

    public SpringMiltonFilterBean(ObjectProvider<HttpManagerBuilder> httpManagerBuilder,
                                  MiltonProperties miltonProperties) {
        this.httpManagerBuilder = httpManagerBuilder;
        this.miltonProperties = miltonProperties;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // Strips the context path so exclusions are matched against the path the application sees;
        // with context path /app, /app/dav/excluded/x.txt becomes /dav/excluded/x.txt.
        String path = request.getRequestURI().substring(request.getContextPath().length());
        // Plain string prefix match: /dav/excluded also covers /dav/excluded-old, and an empty
        // exclusion list matches nothing, so every request goes to milton.
        if (miltonProperties.getExcludePaths().stream().anyMatch(path::startsWith)) {
            chain.doFilter(request, response);
            return;
        }
        try {
            getHttpManager().process(new ServletRequest(request, getServletContext()), new ServletResponse(response));
        } finally {
            // Flushing in finally commits the status and any buffered output even when milton
            // throws.
            response.flushBuffer();
        }
    }

    private HttpManager getHttpManager() {
        // Double-checked lazy build: the lock is taken only while the field is still null, and
        // volatile makes the fully built manager visible to other threads.
        if (httpManager == null) {
            synchronized (this) {
                if (httpManager == null) {
                    httpManager = httpManagerBuilder.getObject().buildHttpManager();
                }
            }
        }
        return httpManager;
    }
}
