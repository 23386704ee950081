package com.renlelia.spring.security;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Read only when security.active-directory.enabled is true; unknown keys under the prefix are
 * ignored.
 */
@ConfigurationProperties(prefix = "security.active-directory", ignoreUnknownFields = true)
public class ActiveDirectoryProperties {

    /** the Active Directory domain, such as corp.example; users sign in as user@domain */
    String domain;

    /** the directory's address, such as ldap://dc.corp.example:389/ */
    String url;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
