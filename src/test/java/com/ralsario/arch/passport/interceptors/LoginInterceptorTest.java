/*
 * Exercises LoginInterceptor.preHandle with mock servlet requests. It covers login state read from
 * the djfrttok, djfrtuid and djfrtexp cookies or URL parameters, a remote check against a local
 * HTTP server, and the static setters for the verify and login URLs. Each case reads its result
 * from the "userinfo" request attribute.
 */
package com.ralsario.arch.passport.interceptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bj58.ralsario.service.passport.dto.User;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class LoginInterceptorTest {

    private static MockHttpServletRequest loginCookies(String token, String uid) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // A request carrying all three login cookies; the expiry value is "1" in every case here.
        request.setCookies(new Cookie("djfrttok", token), new Cookie("djfrtuid", uid), new Cookie("djfrtexp", "1"));
        return request;
    }

    private static MockHttpServletResponse handle(MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Every case expects preHandle to return true, so the interceptor never blocks a request.
        // A missing login shows only as a missing attribute.
        assertTrue(new LoginInterceptor().preHandle(request, response, null));
        return response;
    }

    private static String userId(MockHttpServletRequest request) {
        User user = (User) request.getAttribute("userinfo");
        return user == null ? null : user.getId();
    }

    @Test
    public void localCheckFromCookies() throws Exception {
        MockHttpServletRequest request = loginCookies("t1", "58_1001");
        handle(request);
        // The uid cookie "58_1001" yields id "1001", with the "58_" part dropped. jsonUserinfo
        // holds the same user as JSON.
        assertEquals("1001", userId(request));
        assertEquals("{\"id\":\"1001\"}", request.getAttribute("jsonUserinfo"));
    }

    @Test
    public void urlParametersAreWrittenAsCookies() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The Host header decides the cookie domains checked below.
        request.addHeader("Host", "www.example.com");
        request.setParameter("djfrttok", "t1");
        request.setParameter("djfrtuid", "58_1001");
        request.setParameter("djfrtexp", "1");
        request.setParameter("phone", "138");
        MockHttpServletResponse response = handle(request);
        assertEquals("1001", userId(request));
        for (String name : new String[]{"djfrttok", "djfrtuid", "djfrtexp"}) {
            assertEquals(".example.com", response.getCookie(name).getDomain());
            assertEquals("/", response.getCookie(name).getPath());
        }
        assertEquals("58_1001", response.getCookie("djfrtuid").getValue());
        // Other parameters such as phone are also written as cookies, but on the exact host. No
        // uid cookie is written.
        assertEquals("www.example.com", response.getCookie("phone").getDomain());
        assertNull(response.getCookie("uid"));
    }

    @Test
    public void missingOrBlankLoginGivesNoUser() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        handle(request);
        assertNull(request.getAttribute("userinfo"));

        // A blank token counts as no login, even when a uid is present.
        request = loginCookies(" ", "58_1001");
        handle(request);
        assertNull(request.getAttribute("userinfo"));
    }

    @Test
    public void remoteCheckSendsLoginAndReadsAnswer() throws Exception {
        final String[] answer = {"{\"code\":0,\"userinfo\":{\"id\":\"1002\"}}"};
        final Headers[] seen = new Headers[1];
        // Port 0 lets the system pick a free port, which is read back below to build the VERTIFY
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/user/vertify", exchange -> {
            seen[0] = exchange.getRequestHeaders();
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            // HttpServer reads -1 as no body and 0 as a chunked body of unknown length, so the
            // empty answer must send -1.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // VERTIFY is static and shared by all tests, so its old value is saved here and put back
        // in finally.
        String vertify = LoginInterceptor.VERTIFY;
        LoginInterceptor.VERTIFY = "http://localhost:" + server.getAddress().getPort() + "/user/vertify";
        try {
            MockHttpServletRequest request = loginCookies("t1", "1002");
            request.addHeader("Host", "www.example.com");
            request.addHeader("X-Trace", "abc");
            handle(request);
            assertEquals("1002", userId(request));
            // The remote check forwards the incoming cookies and other headers such as X-Trace,
            // but not the incoming Host value.
            assertTrue(seen[0].getFirst("Cookie").contains("djfrttok=t1"));
            assertEquals("abc", seen[0].getFirst("X-Trace"));
            assertNotEquals("www.example.com", seen[0].getFirst("Host"));

            // A nonzero code and an empty body both leave the request without a user.
            for (String other : new String[]{"{\"code\":1}", ""}) {
                answer[0] = other;
                request = loginCookies("t1", "1002");
                handle(request);
                assertNull(request.getAttribute("userinfo"));
            }
        } finally {
            LoginInterceptor.VERTIFY = vertify;
            server.stop(0);
        }
    }

    @Test
    public void initRequestHostSetsVertifyOnce() {
        String vertify = LoginInterceptor.VERTIFY;
        try {
            LoginInterceptor.VERTIFY = "https://login-service.example/user/vertify";
            // Only the first call takes effect, even though VERTIFY already held another URL. A
            // host given with a scheme keeps that scheme and gains /user/vertify.
            LoginInterceptor.initRequestHost("https://login.test");
            LoginInterceptor.initRequestHost("other.test");
            assertEquals("https://login.test/user/vertify", LoginInterceptor.VERTIFY);
        } finally {
            LoginInterceptor.VERTIFY = vertify;
        }
    }

    @Test
    public void loginUrlFollowsForwardedProto() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("x-forwarded-proto", "https");
        // getLoginUrl reads the current request through RequestContextHolder, so a request is
        // bound to this thread and unbound in finally.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            LoginInterceptor.initLoginUrl("http://sso.test");
            // With x-forwarded-proto set to https, the http scheme passed to initLoginUrl becomes
            // https, and /login is appended.
            assertEquals("https://sso.test/login", LoginInterceptor.getLoginUrl());
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }
}
