package com.renlelia.spring.security;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.web.firewall.StrictHttpFirewall;

/**
 * Applies every {@link SpringSecurityConfigurer} bean, in order, to the web security configuration.
 * Authentication the configurers do not set up themselves falls to the application's global
 * authentication (its {@code UserDetailsService} or {@code AuthenticationProvider} bean).
 */
@Configuration
public class WebSecurityAutoConfiguration extends WebSecurityConfigurerAdapter {

    // resolved lazily: configurers may depend on the AuthenticationManager made here
    @Autowired
    private ObjectProvider<SpringSecurityConfigurer> configurers;

    @Autowired
    private AuthenticationConfiguration authenticationConfiguration;

    private List<SpringSecurityConfigurer> configurers() {
        return configurers.orderedStream().collect(Collectors.toList());
    }

    @Override
    public void configure(WebSecurity web) {
        // let the WebDAV methods (PROPFIND, MKCOL, MOVE, ...) through
        StrictHttpFirewall firewall = new StrictHttpFirewall();
        // The firewall's other checks stay on; only the method check is lifted, since otherwise
        // names outside its fixed list are rejected.
        firewall.setUnsafeAllowAnyHttpMethod(true);
        web.httpFirewall(firewall);
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        for (SpringSecurityConfigurer configurer : configurers()) {
            configurer.configure(this, http);
        }
    }

    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {
        // The parent is tried only when none of the configurers' own providers returns a result. A
        // configurer adding no authentication leaves it all to the application's global setup.
        auth.parentAuthenticationManager(authenticationConfiguration.getAuthenticationManager());
        for (SpringSecurityConfigurer configurer : configurers()) {
            configurer.configure(this, auth);
        }
    }

    /**
     * Published as a bean so that other beans, configurers among them, can have the
     * AuthenticationManager injected.
     */
    @Bean
    @Override
    public AuthenticationManager authenticationManagerBean() throws Exception {
        return super.authenticationManagerBean();
    }
}
