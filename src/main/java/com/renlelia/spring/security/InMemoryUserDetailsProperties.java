/*
 * Binds security.in-memory-user-details.users as a list of name, password and roles entries, for
 * example users[0].name=alice and users[0].roles[0]=editor.
 */
package com.renlelia.spring.security;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "security.in-memory-user-details", ignoreUnknownFields = true)
public class InMemoryUserDetailsProperties {

    /**
     * Starts empty, so when no users are configured the manager is created with none.
     */
    List<User> users = new ArrayList<>();

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public static class User {

        String name;

        String password;

        /**
         * Defaults to an empty list, so a user given no roles is built with no authorities.
         */
        List<String> roles = new ArrayList<>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public List<String> getRoles() {
            return roles;
        }

        public void setRoles(List<String> roles) {
            this.roles = roles;
        }
    }
}
