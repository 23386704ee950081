/*
 * Sets the user cache timeout to 1 second and spies on the UserDetailsService, so it can count how
 * often milton's SecurityManager looks up a user.
 */
package com.renlelia.milton;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.renlelia.milton.example.ExampleApplication;

import io.milton.http.SecurityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.security.core.userdetails.UserDetailsService;

@SpringBootTest(classes = ExampleApplication.class, properties = "milton.security.user-cache.timeout=1")
class UserCacheTest {

    @SpyBean
    UserDetailsService users;

    @Autowired
    SecurityManager securityManager;

    @Test
    void asksTheUsersOnceWithinTheTimeout() throws InterruptedException {
        securityManager.authenticate("alice", "secret");
        securityManager.authenticate("alice", "secret");
        // The second sign-in comes within the timeout and is served from the cache, so only one
        // lookup has happened.
        verify(users, times(1)).loadUserByUsername("alice");
        // 1.5 seconds is longer than the 1-second timeout, so the next sign-in must look alice up
        // again.
        Thread.sleep(1500);
        securityManager.authenticate("alice", "secret");
        verify(users, times(2)).loadUserByUsername("alice");
    }

    @Test
    void turnsAwayWrongPasswordsAndUnknownUsers() {
        assertThat(securityManager.authenticate("alice", "wrong")).isNull();
        // An unknown user gets null just as a wrong password does.
        assertThat(securityManager.authenticate("nobody", "secret")).isNull();
    }
}
