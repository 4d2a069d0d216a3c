/*
 * Starts a Spring Boot app that runs LoginInterceptor before each handler and serves one page. The
 * interceptor stores the checked user in the "userinfo" request attribute. The page returns that
 * user. When the attribute is absent, it builds the login URL and redirects there. The login host
 * comes from the login.host system property.
 */
package com.ralsario.arch.passport.example;

import com.ralsario.arch.passport.interceptors.LoginInterceptor;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tomcat.util.http.LegacyCookieProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.embedded.tomcat.TomcatContextCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Example host app: registers LoginInterceptor and shows the user, or sends to the login page.
 */
@SpringBootApplication
@RestController
public class ExampleApp implements WebMvcConfigurer {
    static final String LOGIN_HOST = System.getProperty("login.host", "localhost:8443");

    public static void main(String[] args) {
        // Runs before the app starts, so the interceptor's VERTIFY URL is this host plus
        // /user/vertify before any request is handled.
        LoginInterceptor.initRequestHost(LOGIN_HOST);
        SpringApplication.run(ExampleApp.class, args);
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new LoginInterceptor());
    }

    // Tomcat 9's default cookie processor refuses the leading-dot domain the interceptor writes
    @Bean
    public TomcatContextCustomizer legacyCookieProcessor() {
        return context -> context.setCookieProcessor(new LegacyCookieProcessor());
    }

    @GetMapping("/")
    public Object user(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Object user = request.getAttribute("userinfo");
        if (user == null) {
            // Built on each request because the login URL's scheme follows the current request's
            // x-forwarded-proto header.
            LoginInterceptor.initLoginUrl(LOGIN_HOST);
            response.sendRedirect(LoginInterceptor.getLoginUrl());
        }
        return user;
    }
}
