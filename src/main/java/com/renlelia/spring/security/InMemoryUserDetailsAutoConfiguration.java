/*
 * When security.in-memory-user-details.enabled is true, turns each configured user into a Spring
 * Security user held in an InMemoryUserDetailsManager. A no-op PasswordEncoder is also registered,
 * so a submitted password matches a stored one by plain string equality.
 */
package com.renlelia.spring.security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.NoOpPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

/**
 * Users declared in properties under {@code security.in-memory-user-details}. Their passwords stay
 * as given: they are compared as they are, and Digest sign-in needs them in the clear.
 */
@Configuration
@ConditionalOnProperty(prefix = "security.in-memory-user-details", name = "enabled", matchIfMissing = false)
@EnableConfigurationProperties(InMemoryUserDetailsProperties.class)
public class InMemoryUserDetailsAutoConfiguration {

    @Autowired
    private InMemoryUserDetailsProperties properties;

    @Bean
    public UserDetailsService userDetailsServiceBean() {
        InMemoryUserDetailsManager manager = new InMemoryUserDetailsManager();
        for (InMemoryUserDetailsProperties.User user : properties.getUsers()) {
            // roles() adds the ROLE_ prefix to each name, so role editor becomes authority
            // ROLE_editor, and it rejects names already starting with ROLE_; createUser rejects a
            // name that already exists.
            manager.createUser(User.withUsername(user.getName()).password(user.getPassword())
                    .roles(user.getRoles().toArray(new String[]{})).build());
        }
        // With an empty user list the manager is returned with no users, and every sign-in through
        // it fails.
        return manager;
    }

    @Bean
    @SuppressWarnings("deprecation")
    public PasswordEncoder passwordEncoder() {
        // NoOpPasswordEncoder compares the raw strings; it is deprecated, hence the suppressed
        // warning.
        return NoOpPasswordEncoder.getInstance();
    }
}
