/*
 * Starts an in-memory LDAP directory on a free port before the Spring context. It points
 * security.active-directory.url at that directory, turns in-memory users off, and makes a
 * temporary folder holding a.txt the WebDAV root. Then it checks Basic sign-in through the
 * directory. EditorsOnly admits only users with the Editors authority, so a correct password alone
 * is not enough.
 */
package com.renlelia.milton;

import static org.assertj.core.api.Assertions.assertThat;

import activedirectory.ActiveDirectoryStandIn;

import com.renlelia.milton.example.ExampleApplication;
import com.renlelia.milton.spring.security.AuthorizationHandler;

import io.milton.http.SecurityManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** Basic sign-in against the Active Directory stand-in of stubs/, whose carol is an Editor and dave is not. */
@SpringBootTest(classes = {ExampleApplication.class, ActiveDirectorySignInTest.EditorsOnly.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"security.in-memory-user-details.enabled=false", "security.active-directory.enabled=true",
                "security.active-directory.domain=" + ActiveDirectoryStandIn.DOMAIN})
class ActiveDirectorySignInTest {

    static ActiveDirectoryStandIn directory;

    @LocalServerPort
    int port;

    @Autowired
    SecurityManager securityManager;

    @DynamicPropertySource
    static void directory(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the server pick any free port; the directory must be listening before getUrl
        // is read for the context.
        directory = new ActiveDirectoryStandIn(0, "stubs/activedirectory/users.ldif");
        directory.start();
        registry.add("security.active-directory.url", directory::getUrl);
        Path root = Files.createTempDirectory("dav");
        Files.writeString(root.resolve("a.txt"), "hello");
        registry.add("milton.resources.filesystem.root", root::toString);
    }

    @AfterAll
    static void stop() {
        directory.stop();
    }

    @Configuration
    static class EditorsOnly {
        @Bean
        AuthorizationHandler authorizationHandler() {
            // Authorities come from the directory's memberOf groups, and the string must equal
            // Editors exactly.
            return (request, method, resource, user, authorities) ->
                    authorities.stream().anyMatch(a -> a.getAuthority().equals("Editors"));
        }
    }

    Http.Answer get(String path, String user, String password) throws IOException {
        return Http.send("GET", "http://localhost:" + port + path, user, password, null);
    }

    @Test
    void signsInAgainstTheDirectory() throws IOException {
        assertThat(get("/dav/a.txt", "carol", "carolpass").body()).isEqualTo("hello");
        // A wrong password and an unknown name both end as 401, since the directory refuses the
        // bind.
        assertThat(get("/dav/a.txt", "carol", "wrong").status()).isEqualTo(401);
        assertThat(get("/dav/a.txt", "nobody", "carolpass").status()).isEqualTo(401);
        assertThat(get("/basic/login", "carol", "carolpass").body()).isEqualTo("true");
        // dave signs in but lacks Editors, so the handler refuses him with 403 rather than 401.
        assertThat(get("/dav/a.txt", "dave", "davepass").status()).isEqualTo(403);
    }

    @Test
    void turnsAwayAWrongPassword() {
        // A failed sign-in yields null from authenticate rather than an exception.
        assertThat(securityManager.authenticate("carol", "wrong")).isNull();
    }
}
