/*
 * REST endpoints under /basic, present only when milton.security.authentication is "basic", that
 * let a client check its credentials: login answers true for an authenticated caller, and logout
 * always answers false.
 */
package com.renlelia.milton.spring.http;

import com.renlelia.milton.spring.MiltonProperties;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/basic")
@EnableConfigurationProperties(MiltonProperties.class)
@ConditionalOnProperty(prefix = "milton.security", name = "authentication", havingValue = "basic", matchIfMissing = false)
public class BasicAuthenticationController {

    @RequestMapping("/login")
    public ResponseEntity<Boolean> login(Authentication authentication) {
        // An unauthenticated caller gets an exception, which Spring turns into an error response
        // instead of a false body.
        if ( !authentication.isAuthenticated() ) {
            throw new RuntimeException("not authenticated");
        }
        return ResponseEntity.ok(true);
    }

    @RequestMapping("/logout")
    public ResponseEntity<Boolean> logout(Authentication authentication) {
        // Only reports false; it clears no session or security context.
        return ResponseEntity.ok(false);
    }
}
