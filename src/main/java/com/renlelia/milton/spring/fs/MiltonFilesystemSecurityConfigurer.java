/*
 * Adds a Spring Security rule, active together with the filesystem resource factory, that requires
 * an authenticated user for every request under the filesystem context path.
 */
package com.renlelia.milton.spring.fs;

import com.renlelia.spring.security.SpringSecurityConfigurer;
import com.renlelia.spring.security.WebSecurityAutoConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(prefix = "milton.resources.filesystem", name = "enabled", havingValue = "true", matchIfMissing = false)
@EnableConfigurationProperties(MiltonFilesystemProperties.class)
@Order(400)
public class MiltonFilesystemSecurityConfigurer implements SpringSecurityConfigurer {

    @Autowired
    private MiltonFilesystemProperties fsProperties;

    @Override
    public void configure(WebSecurityAutoConfiguration configurer, HttpSecurity http) throws Exception {

        http.authorizeRequests()
                .antMatchers("/" + fsProperties.getContextPath() + "/**")
                .authenticated();


    }

}
