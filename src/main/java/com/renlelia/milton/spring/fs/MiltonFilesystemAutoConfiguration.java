/*
 * When milton.resources.filesystem.enabled is "true", supplies the ResourceFactory that
 * MiltonAutoConfiguration injects, serving files below a configured root directory under a
 * configured context path.
 */
package com.renlelia.milton.spring.fs;

import com.renlelia.milton.spring.security.MiltonSecurityProperties;

import io.milton.http.ResourceFactory;
import io.milton.http.fs.FileSystemResourceFactory;
import io.milton.http.fs.NullSecurityManager;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(prefix = "milton.resources.filesystem", name = "enabled", havingValue = "true", matchIfMissing = false)
@EnableConfigurationProperties(MiltonFilesystemProperties.class)
public class MiltonFilesystemAutoConfiguration {

    @Autowired
    private MiltonFilesystemProperties fsProperties;

    @Autowired
    private MiltonSecurityProperties securityProperties;

    @Bean
    ResourceFactory resourceFactory(@Autowired io.milton.http.SecurityManager securityManager) {
        final FileSystemResourceFactory fs = new FileSystemResourceFactory();
        // The root property must be set, because new File(null) throws NullPointerException.
        fs.setRoot(new File(fsProperties.getRoot()));
        fs.setContextPath(fsProperties.getContextPath());
        // With digest authentication enabled the factory gets a NullSecurityManager; otherwise it
        // uses the injected SecurityManager bean, which must exist in both cases because it is a
        // method parameter.
        fs.setSecurityManager(securityProperties.isDigestAuthentication()?new NullSecurityManager():securityManager);
        return fs;
    }


}
