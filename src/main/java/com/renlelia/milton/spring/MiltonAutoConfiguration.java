/*
 * Spring configuration, active only when the milton.enabled property is "true", that wires
 * Milton's WebDAV engine into the servlet stack. It registers the injected SpringMiltonFilterBean
 * as a servlet filter on URL patterns derived from MiltonProperties. It also supplies a fallback
 * AuthorizationHandler and builds an HttpManagerBuilder around the injected ResourceFactory with
 * basic authentication and SpringMiltonFilter. The builder is initialised twice: the first init()
 * yields the default WebDAV response handler so it can be wrapped, and the second rebuilds the
 * protocol parts around that wrapper.
 */
package com.renlelia.milton.spring;

import com.renlelia.milton.spring.http.SpringMiltonFilter;
import com.renlelia.milton.spring.http.SpringMiltonFilterBean;
import com.renlelia.milton.spring.security.AuthorizationHandler;
import com.renlelia.milton.spring.security.MiltonSecurityProperties;
import com.renlelia.milton.spring.security.NullAuthorizationHandler;

import io.milton.config.HttpManagerBuilder;
import io.milton.http.AbstractWrappingResponseHandler;
import io.milton.http.AuthenticationService;
import io.milton.http.Request;
import io.milton.http.ResourceFactory;
import io.milton.http.Response;
import io.milton.http.http11.DefaultHttp11ResponseHandler;
import io.milton.http.http11.auth.BasicAuthHandler;
import io.milton.servlet.ServletRequest;

import java.util.Collections;
import java.util.Optional;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@Configuration
@EnableWebMvc
@EnableWebSecurity
@EnableCaching
@EnableConfigurationProperties({MiltonProperties.class, MiltonSecurityProperties.class})
@ComponentScan("com.renlelia.milton.spring")
@ConditionalOnProperty(prefix = "milton", name = "enabled", havingValue = "true", matchIfMissing = false)
public class MiltonAutoConfiguration {

    private static final Logger LOG = LoggerFactory.getLogger(MiltonAutoConfiguration.class);


    // Comes from another configuration, for example MiltonFilesystemAutoConfiguration when
    // milton.resources.filesystem.enabled is "true"; as a required injection, a context without
    // any ResourceFactory bean fails to start here.
    @Autowired
    private ResourceFactory resourceFactory;

    @Autowired
    private SpringMiltonFilterBean springMiltonFilterBean;

    @Autowired
    private MiltonProperties miltonProperties;


    @Bean
    @Qualifier("miltonFilterRegistrationBean")
    FilterRegistrationBean miltonFilterRegistrationBean() {
        final FilterRegistrationBean bean = new FilterRegistrationBean();
        bean.setFilter(springMiltonFilterBean);
        bean.addUrlPatterns(miltonProperties.getUrlPatterns().toArray(new String[]{}));
        return bean;
    }


    @Bean
    @ConditionalOnMissingBean(name = "authorizationHandler")
    AuthorizationHandler authorizationHandler() {
        // Used only while the context has no bean named authorizationHandler; defining such a bean
        // replaces this one.
        return new NullAuthorizationHandler();
    }

    @Bean
    HttpManagerBuilder httpManagerBuilder() {

        HttpManagerBuilder builder = new HttpManagerBuilder();
        builder.setResourceFactory(resourceFactory);

        BasicAuthHandler basicAuthHandler = new BasicAuthHandler();
        // Basic authentication is the only scheme this authentication service offers to clients.
        AuthenticationService authenticationService = new AuthenticationService(Collections.singletonList(basicAuthHandler));
        builder.setAuthenticationService(authenticationService);
        // SpringMiltonFilter is the only Milton filter, so each request handled by the built
        // manager passes through it and reaches the handlers with the servlet context path
        // stripped from its paths.
        builder.setFilters(Collections.singletonList(new SpringMiltonFilter()));

        builder.setBuffering(DefaultHttp11ResponseHandler.BUFFERING.never);
        builder.setEnableCompression(false);

        // create it now so that we get a reference to the enclosed DefaultHttp11ResponseHandler
        builder.init();

        // now override its webdav response hander with our own
        builder.setWebdavResponseHandler(new AbstractWrappingResponseHandler(builder.getWebdavResponseHandler()) {

            // Turns the status the servlet container stored for an error dispatch into the WebDAV
            // reply: an Integer 401 gives SC_UNAUTHORIZED and 403 gives SC_FORBIDDEN. Any other
            // integer, a non-Integer value or a missing attribute gives SC_NOT_FOUND. A request
            // that reaches Milton through an error dispatch after a 401 or 403 therefore keeps
            // that status instead of becoming a plain 404.
            public void respondNotFound(Response response, Request request) {
                HttpServletRequest httpServletRequest = ServletRequest.getRequest();
                Object statusCode = httpServletRequest.getAttribute(RequestDispatcher.ERROR_STATUS_CODE);
                LOG.info("not found: {}, statusCode={}", request.getAbsolutePath(), statusCode);

                Response.Status responseStatus = Optional.ofNullable(statusCode)
                        .filter(v -> v instanceof Integer)
                        .map(v -> (Integer) v)
                        .map(v -> {
                            switch (v) {
                                case HttpServletResponse.SC_UNAUTHORIZED:
                                    return Response.Status.SC_UNAUTHORIZED;
                                case HttpServletResponse.SC_FORBIDDEN:
                                    return Response.Status.SC_FORBIDDEN;
                                case HttpServletResponse.SC_NOT_FOUND:
                                default:
                                    return Response.Status.SC_NOT_FOUND;
                            }
                        })
                        .orElse(Response.Status.SC_NOT_FOUND);
                response.setStatus(responseStatus);
            }
        });


        // create it a second time, now that we've modified the webdavResponsehandler
        builder.setResourceHandlerHelper(null);
        // Clearing these parts, which the first init() built, lets the next init() create them
        // again, wired to the wrapping response handler rather than the handler taken from the
        // first pass.
        builder.setWebDavProtocol(null);
        builder.setProtocols(null);
        builder.setProtocolHandlers(null);
        builder.init();

        return builder;
    }


}
