package com.renlelia.milton.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The host application's part: with the library on the class path, application.properties beside
 * this class shares a folder over WebDAV.
 */
@SpringBootApplication
public class ExampleApplication {

    /**
     * Starts the example outside tests; the tests start it through SpringBootTest or
     * SpringApplicationBuilder.
     */
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
