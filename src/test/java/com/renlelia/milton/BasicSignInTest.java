/*
 * Runs the example application under context path /app, with /dav/excluded kept away from milton,
 * and drives it over HTTP as alice with Basic credentials. The tests cover reading, listing,
 * writing, copying, moving, logging in and out, and being refused. One temporary folder serves as
 * the WebDAV root for the whole class, and a.txt is rewritten before every test.
 */
package com.renlelia.milton;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.renlelia.milton.example.ExampleApplication;
import com.renlelia.milton.spring.security.AuthorizationHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** The example application as it is, served under a servlet context path, with Basic sign-in. */
@SpringBootTest(classes = {ExampleApplication.class, BasicSignInTest.RefuseBob.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"server.servlet.context-path=/app", "milton.exclude-paths=/dav/excluded"})
class BasicSignInTest {

    static Path root;

    @LocalServerPort
    int port;

    @DynamicPropertySource
    static void root(DynamicPropertyRegistry registry) throws IOException {
        root = Files.createTempDirectory("dav");
        registry.add("milton.resources.filesystem.root", root::toString);
    }

    @Configuration
    static class RefuseBob {
        @Bean
        AuthorizationHandler authorizationHandler() {
            // Refuses only the user named bob, whatever his password, so a correct sign-in can
            // still be denied with 403.
            return (request, method, resource, user, authorities) -> !"bob".equals(user);
        }
    }

    @BeforeEach
    void file() throws IOException {
        // The root outlives each test, so a.txt is written again to start every test from the same
        // content.
        Files.writeString(root.resolve("a.txt"), "hello");
    }

    Http.Answer send(String method, String path, String password, String body, String... headers) throws IOException {
        // A null password sends the request with no credentials; any other password signs in as
        // alice.
        return Http.send(method, url(path), password == null ? null : "alice", password, body, headers);
    }

    String url(String path) {
        // Adds /app so requests pass the servlet context path; the filter strips it again before
        // matching exclusions.
        return "http://localhost:" + port + "/app" + path;
    }

    @Test
    void signsInWithBasic() throws IOException {
        Http.Answer anonymous = send("GET", "/dav/a.txt", null, null);
        assertThat(anonymous.status()).isEqualTo(401);
        // The challenge names realm example, not the default milton, which shows the realm comes
        // from the application's settings.
        assertThat(anonymous.challenge()).isEqualTo("Basic realm=\"example\"");
        assertThat(send("GET", "/dav/a.txt", "wrong", null).status()).isEqualTo(401);
        assertThat(send("GET", "/dav/a.txt", "secret", null).body()).isEqualTo("hello");
    }

    @Test
    void listsTheFolder() throws IOException {
        // PROPFIND with Depth 1 asks for the folder and its direct children, answered as a 207
        // multistatus body.
        Http.Answer answer = send("PROPFIND", "/dav/", "secret", null, "Depth", "1");
        assertThat(answer.status()).isEqualTo(207);
        assertThat(answer.body()).contains("/dav/a.txt");
    }

    @Test
    void putsMakesFoldersAndDeletes() throws IOException {
        assertThat(send("PUT", "/dav/b.txt", "secret", "new").status()).isEqualTo(201);
        assertThat(root.resolve("b.txt")).hasContent("new");
        send("MKCOL", "/dav/folder", "secret", null);
        assertThat(root.resolve("folder")).isDirectory();
        assertThat(send("DELETE", "/dav/b.txt", "secret", null).status()).isEqualTo(204);
        assertThat(root.resolve("b.txt")).doesNotExist();
        assertThat(send("GET", "/dav/b.txt", "secret", null).status()).isEqualTo(404);
    }

    @Test
    void copiesAndMovesUnderTheContextPath() throws IOException {
        // Destination carries the full URL including /app, so the copy and move must resolve it
        // under the context path.
        send("COPY", "/dav/a.txt", "secret", null, "Destination", url("/dav/copy.txt"));
        assertThat(root.resolve("copy.txt")).hasContent("hello");
        send("MOVE", "/dav/copy.txt", "secret", null, "Destination", url("/dav/moved.txt"));
        assertThat(root.resolve("moved.txt")).hasContent("hello");
        assertThat(root.resolve("copy.txt")).doesNotExist();
    }

    @Test
    void leavesExcludedPathsToTheApplication() throws IOException {
        Files.createDirectories(root.resolve("excluded"));
        Files.writeString(root.resolve("excluded/x.txt"), "x");
        // The file exists on disk, yet the answer is 404: the request went down the chain to the
        // application instead of to milton.
        assertThat(send("GET", "/dav/excluded/x.txt", "secret", null).status()).isEqualTo(404);
    }

    @Test
    void logsInAndOutAtBasic() throws IOException {
        assertThat(send("GET", "/basic/login", "secret", null).body()).isEqualTo("true");
        assertThat(send("GET", "/basic/login", "wrong", null).status()).isEqualTo(401);
        assertThat(send("GET", "/basic/logout", "secret", null).body()).isEqualTo("false");
    }

    @Test
    void asksTheAuthorizationHandler() throws IOException {
        // Calls Http.send directly because send always signs in as alice.
        assertThat(Http.send("GET", url("/dav/a.txt"), "bob", "builder", null).status()).isEqualTo(403);
    }

    @Test
    void refusesToStartWithoutAValidAuthenticationType() {
        // An unknown scheme such as ntlm stops the application at start-up with this message.
        assertThatThrownBy(() -> new SpringApplicationBuilder(ExampleApplication.class)
                .run("--server.port=0", "--milton.security.authentication=ntlm"))
                .hasStackTraceContaining("missing or invalid authentication type");
    }
}
