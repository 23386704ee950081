/*
 * Holds the context path and root directory bound from milton.resources.filesystem.*, which the
 * filesystem resource factory and the security configurer read.
 */
package com.renlelia.milton.spring.fs;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "milton.resources.filesystem", ignoreUnknownFields = true)
public class MiltonFilesystemProperties {

    /**
     * The security configurer prepends "/", so a bare value such as "dav" is expected.
     */
    String contextPath;
    String root;

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public String getRoot() {
        return root;
    }

    public void setRoot(String root) {
        this.root = root;
    }

}
