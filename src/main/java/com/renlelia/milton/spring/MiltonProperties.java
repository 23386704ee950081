/*
 * Binds milton.* settings, a map of named resources that each hold a map of raw setting values
 * plus a list of exclude paths, and turns the enabled resources into servlet filter URL patterns.
 */
package com.renlelia.milton.spring;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "milton", ignoreUnknownFields = true)
public class MiltonProperties {

    /**
     * Keyed by resource name, so milton.resources.filesystem.* binds under "filesystem"; values
     * keep whatever type binding produced, so a flag may arrive as a Boolean or as a String.
     */
    Map<String,Map<String,Object>> resources = new HashMap<>();

    List<String> excludePaths = new ArrayList<>();

    public List<String> getExcludePaths() {
        return excludePaths;
    }

    public Map<String, Map<String, Object>> getResources() {
        return resources;
    }

    public void setResources(Map<String, Map<String, Object>> resources) {
        this.resources = resources;
    }

    public void setExcludePaths(List<String> excludePaths) {
        this.excludePaths = excludePaths;
    }

    public List<String> getUrlPatterns() {
        return resources.values().stream()
                .filter(m -> {
                    Object v = m.get("enabled");
                    if ( v instanceof Boolean ) {
                        return (boolean) v;
                    }
                    if ( v instanceof String) {
                        return Boolean.parseBoolean(v.toString());
                    }
                    return false;
                })
                .map(m -> m.get("context-path"))
                .filter(p -> p instanceof String)
                .map(p -> "/" + p + "/*")
                .collect(Collectors.toList());
    }

}
