/*
 * Switches the example application to Digest sign-in and checks the challenge, a read and a folder
 * listing as alice, and a refused wrong password, against a temporary folder holding a.txt.
 */
package com.renlelia.milton;

import static org.assertj.core.api.Assertions.assertThat;

import com.renlelia.milton.example.ExampleApplication;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "milton.security.authentication=digest")
class DigestSignInTest {

    @LocalServerPort
    int port;

    @DynamicPropertySource
    static void root(DynamicPropertyRegistry registry) throws IOException {
        Path root = Files.createTempDirectory("dav");
        Files.writeString(root.resolve("a.txt"), "hello");
        registry.add("milton.resources.filesystem.root", root::toString);
    }

    @Test
    void signsInWithDigest() throws IOException {
        String file = "http://localhost:" + port + "/dav/a.txt";
        // With no credentials the server answers 401 and a Digest challenge; sendDigest's client
        // uses that challenge to answer on its second try.
        Http.Answer anonymous = Http.send("GET", file, null, null, null);
        assertThat(anonymous.status()).isEqualTo(401);
        // startsWith because a Digest challenge goes on with fields such as the nonce, which
        // change from one response to the next.
        assertThat(anonymous.challenge()).startsWith("Digest realm=\"example\"");
        assertThat(Http.sendDigest("GET", file, "alice", "secret").body()).isEqualTo("hello");
        assertThat(Http.sendDigest("PROPFIND", "http://localhost:" + port + "/dav/", "alice", "secret", "Depth", "1")
                .status())
                .isEqualTo(207);
        // With a wrong password the retried request is refused too, so the client gets back 401.
        assertThat(Http.sendDigest("GET", file, "alice", "wrong").status()).isEqualTo(401);
    }
}
