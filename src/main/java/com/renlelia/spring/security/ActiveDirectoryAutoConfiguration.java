/*
 * Registers an ActiveDirectoryLdapAuthenticationProvider, built from the bound domain and URL,
 * only when security.active-directory.enabled is true.
 */
package com.renlelia.spring.security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.ldap.authentication.ad.ActiveDirectoryLdapAuthenticationProvider;

/**
 * Signs users in against Active Directory; their groups (memberOf) become their authorities.
 */
@Configuration
@ConditionalOnProperty(prefix = "security.active-directory", name = "enabled", matchIfMissing = false)
@EnableConfigurationProperties(ActiveDirectoryProperties.class)
public class ActiveDirectoryAutoConfiguration {

    @Autowired
    private ActiveDirectoryProperties properties;

    @Bean
    public AuthenticationProvider activeDirectoryAuthenticationProvider() {
        // Domain comes first, then URL, as the provider's constructor takes them; both come from
        // security.active-directory.domain and .url, and a test may supply the URL at run time.
        return new ActiveDirectoryLdapAuthenticationProvider(properties.getDomain(), properties.getUrl());
    }
}
