/*
 * Milton filter that logs request details at debug level and then passes each request down the
 * chain wrapped in RequestWrapper. The wrapper reads the servlet context path once, when it is
 * built. It strips that path from the absolute path and from the path inside the Destination
 * header, so later handlers see paths relative to the web application. Every other Request method
 * forwards to the wrapped request unchanged.
 */
package com.renlelia.milton.spring.http;

import io.milton.http.Auth;
import io.milton.http.Cookie;
import io.milton.http.FileItem;
import io.milton.http.Filter;
import io.milton.http.FilterChain;
import io.milton.http.Request;
import io.milton.http.RequestParseException;
import io.milton.http.Response;
import io.milton.servlet.ServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.servlet.RequestDispatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpringMiltonFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(SpringMiltonFilter.class);

    public void process(FilterChain chain, Request request, Response response) {

        // All header reading and decoding sits behind this check, so none of it runs unless debug
        // logging is on.
        if ( LOG.isDebugEnabled() ) {
            LOG.debug("request path: {}", request.getAbsolutePath());
            String authHeader = request.getHeaders().get("authorization");
            LOG.debug("auth-header present: {}", authHeader != null);

            // credentials are masked so they never reach the log
            request.getHeaders().forEach((k,v) -> LOG.debug("header {}: {}", k, "authorization".equalsIgnoreCase(k) ? "***" : v));

            // Only a "Basic " header is decoded: substring(6) drops that six-character prefix, and
            // the rest is Base64-decoded and read with the platform charset. An invalid Base64
            // payload makes decode throw IllegalArgumentException out of process.
            String authorization = Optional.ofNullable(authHeader)
                    .filter(s -> s.startsWith("Basic "))
                    .map(s -> new String(Base64.getDecoder().decode(s.substring(6))))
                    .orElse(null);

            if (authorization != null) {
                int colon = authorization.indexOf(':');
                // Only the text before the first colon, the user name, is logged: "user:pw" logs
                // "user", and a payload without a colon logs "***".
                LOG.debug("basic authorization user: {}", colon >= 0 ? authorization.substring(0, colon) : "***");
            }
            // The container sets this attribute on an error dispatch; otherwise it logs null.
            LOG.debug("request status: {}", ServletRequest.getRequest().getAttribute(RequestDispatcher.ERROR_STATUS_CODE));
        }

        // Downstream filters and handlers get the wrapper and so see context-free paths; the
        // response is passed on untouched.
        chain.process(new RequestWrapper(request), response);
    }


    /**
     * Request decorator whose only changes are in getAbsolutePath and getDestinationHeader; the
     * context path is captured in the constructor and stays fixed for the wrapper's life.
     */
    private static class RequestWrapper implements Request {

        private final Request delegate;
        /**
         * Null when the delegate is not a Milton ServletRequest; the servlet context returns ""
         * for an application deployed at the root.
         */
        private final String contextPath;

        public RequestWrapper(Request delegate) {
            this.delegate = delegate;
            String contextPath = null;
            if (delegate instanceof ServletRequest) {
                contextPath = ((ServletRequest) delegate).getServletContext().getContextPath();
            }
            this.contextPath = contextPath;
        }

        @Override
        public Map<String, String> getHeaders() {
            return delegate.getHeaders();
        }

        @Override
        public String getFromAddress() {
            return delegate.getFromAddress();
        }

        @Override
        public String getLockTokenHeader() {
            return delegate.getLockTokenHeader();
        }

        @Override
        public String getRequestHeader(Header header) {
            return delegate.getRequestHeader(header);
        }

        @Override
        public Method getMethod() {
            return delegate.getMethod();
        }

        @Override
        public Auth getAuthorization() {
            return delegate.getAuthorization();
        }

        /**
         * Stores the authorization on the delegate, so code holding the unwrapped request sees
         * what was set through the wrapper.
         */
        @Override
        public void setAuthorization(Auth auth) {
            delegate.setAuthorization(auth);
        }

        @Override
        public String getRefererHeader() {
            return delegate.getRefererHeader();
        }

        @Override
        public String getTimeoutHeader() {
            return delegate.getTimeoutHeader();
        }

        @Override
        public String getIfHeader() {
            return delegate.getIfHeader();
        }

        @Override
        public String getIfRangeHeader() {
            return delegate.getIfRangeHeader();
        }

        @Override
        public String getIfMatchHeader() {
            return delegate.getIfMatchHeader();
        }

        @Override
        public String getIfNoneMatchHeader() {
            return delegate.getIfNoneMatchHeader();
        }

        @Override
        public Date getIfModifiedHeader() {
            return delegate.getIfModifiedHeader();
        }

        @Override
        public int getDepthHeader() {
            return delegate.getDepthHeader();
        }

        /**
         * Forwarded as is, so unlike getAbsolutePath the absolute URL still includes the context
         * path.
         */
        @Override
        public String getAbsoluteUrl() {
            return delegate.getAbsoluteUrl();
        }

        @Override
        public String getAbsolutePath() {
            // With context path "/app", "/app/dav/a.txt" becomes "/dav/a.txt"; a path that does
            // not start with the context path is returned unchanged.
            return removeContextFrom(delegate.getAbsolutePath());
        }

        private String removeContextFrom(String absolutePath) {
            // A plain string-prefix test; with context path "" every path matches and nothing is
            // removed.
            if (absolutePath.startsWith(contextPath)) {
                absolutePath = absolutePath.substring(contextPath.length());
            }
            return absolutePath;
        }

        @Override
        public String getHostHeader() {
            return delegate.getHostHeader();
        }

        @Override
        public String getDestinationHeader() {

            String destinationHeader = delegate.getDestinationHeader();

            URI destURI = URI.create(destinationHeader);
            try {
                // The multi-argument constructor quotes illegal characters again, which is needed
                // because getPath() returns the decoded path.
                URI uri = new URI(destURI.getScheme(), destURI.getUserInfo(), destURI.getHost(), destURI.getPort(),
                        removeContextFrom(destURI.getPath()), destURI.getQuery(), destURI.getFragment());
                return uri.toString();
            } catch (URISyntaxException e) {
                LOG.error("getDestinationHeader failed for " + destinationHeader, e);
            }

            // Reached only after a URISyntaxException has been logged, in which case the caller
            // gets the header exactly as it was sent.
            return destinationHeader;
        }

        @Override
        public String getExpectHeader() {
            return delegate.getExpectHeader();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // The body stream is the delegate's own, so reading it through the wrapper consumes
            // the same bytes.
            return delegate.getInputStream();
        }

        @Override
        public void parseRequestParameters(Map<String, String> params, Map<String, FileItem> files)
                throws RequestParseException {
            delegate.parseRequestParameters(params, files);
        }

        @Override
        public String getContentTypeHeader() {
            return delegate.getContentTypeHeader();
        }

        @Override
        public Long getContentLengthHeader() {
            return delegate.getContentLengthHeader();
        }

        @Override
        public String getAcceptHeader() {
            return delegate.getAcceptHeader();
        }

        @Override
        public String getAcceptEncodingHeader() {
            return delegate.getAcceptEncodingHeader();
        }

        @Override
        public String getAcceptLanguage() {
            return delegate.getAcceptLanguage();
        }

        @Override
        public String getRangeHeader() {
            return delegate.getRangeHeader();
        }

        @Override
        public String getContentRangeHeader() {
            return delegate.getContentRangeHeader();
        }

        @Override
        public Boolean getOverwriteHeader() {
            return delegate.getOverwriteHeader();
        }

        @Override
        public String getOriginHeader() {
            return delegate.getOriginHeader();
        }

        @Override
        public String getUserAgentHeader() {
            return delegate.getUserAgentHeader();
        }

        @Override
        public Map<String, Object> getAttributes() {
            return delegate.getAttributes();
        }

        @Override
        public Map<String, String> getParams() {
            return delegate.getParams();
        }

        @Override
        public Map<String, FileItem> getFiles() {
            return delegate.getFiles();
        }

        @Override
        public Cookie getCookie(String name) {
            return delegate.getCookie(name);
        }

        @Override
        public List<Cookie> getCookies() {
            return delegate.getCookies();
        }

        @Override
        public String getRemoteAddr() {
            return delegate.getRemoteAddr();
        }

        @Override
        public Locale getLocale() {
            return delegate.getLocale();
        }
    }
}
