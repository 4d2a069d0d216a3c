/*
 * Spring MVC interceptor that, before each handler runs, asks LoginVartify.varify for the caller's
 * login data and, when it gets a non-blank JSON string, stores both the parsed User and the raw
 * string as request attributes. It also holds two static URLs shared by all threads: VERTIFY,
 * which varify calls for the remote check, and LOGINURL. initRequestHost and initLoginUrl each
 * rewrite their URL's host only on their first call that takes effect. getLoginUrl returns
 * LOGINURL and picks a default by the forwarded protocol until initLoginUrl has taken effect.
 */
package com.ralsario.arch.passport.interceptors;

import com.alibaba.fastjson.JSON;
import com.bj58.ralsario.service.passport.dto.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class LoginInterceptor implements HandlerInterceptor {
    /**
     * Public and mutable: initRequestHost rewrites its host once, and LoginVartify reads it for
     * every remote check.
     */
    public static String VERTIFY = "https://login-service.example/user/vertify";
    public static String LOGINURL = "http://sso-gateway.example/passcross/prelogin";
    /**
     * Guard flags so each URL is rewritten at most once per class load; later calls with other
     * hosts change nothing.
     */
    private static boolean init = false;
    private static boolean initLogin = false;


    public static synchronized void initRequestHost(String host){
        if(!init){
            host = host.replaceAll("https://","");
            VERTIFY = VERTIFY.replace("login-service.example",host);
            System.out.println("token vertify url="+VERTIFY);
            init = true;
        }

    }

    public static synchronized void initLoginUrl(String host){

        // Reads the request bound to the current thread, so this must run while a request is being
        // served.
        HttpServletRequest req = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
        //获取反向代理标识
        String ford = req.getHeader("x-forwarded-proto");
        System.out.println("ford is "+ford);
        if("http".equals(ford)) {
            if (!initLogin) {
                LOGINURL = "http://sso-gateway.example/passcross/prelogin";
                host = host.replaceAll("https://", "");
                host = host.replaceAll("http://", "");
                LOGINURL = LOGINURL.replace("sso-gateway.example", host);
                System.out.println("login url=" + LOGINURL);
                initLogin = true;
            }
        }else if("https".equals(ford)){
            if(!initLogin) {
                LOGINURL = "https://login-service.example/login";
                host = host.replaceAll("https://", "");
                host = host.replaceAll("http://", "");
                LOGINURL = LOGINURL.replace("login-service.example", host);
                System.out.println("login url=" + LOGINURL);
                initLogin = true;
            }
        }

    }

    public static synchronized String getLoginUrl(){

        HttpServletRequest req = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
        String ford = req.getHeader("x-forwarded-proto");
        System.out.println("ford is "+ford);
        // Until initLogin is set, each call resets LOGINURL to the default for the current
        // protocol; a header that is neither http nor https keeps whatever value was last set.
        if(!initLogin) {
            if ("http".equals(ford)) {
                LOGINURL = "http://sso-gateway.example/passcross/prelogin";
            } else if ("https".equals(ford)) {
                LOGINURL = "https://login-service.example/login";
            }
        }
        System.out.println("return loginURL is "+LOGINURL);
        return LOGINURL;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
            throws Exception {
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView)
            throws Exception {
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        System.out.println("获取userId的前置拦截器【LoginInterceptor】");
        try {
            // Both flags true: accept the local uid check and copy parameter-supplied login values
            // into cookies.
            String strVerify = LoginVartify.varify(request,response,true,true);
            if(StringUtils.isNotBlank(strVerify)){
                User user = JSON.parseObject(strVerify, User.class);
                request.setAttribute("userinfo",user);
                request.setAttribute("jsonUserinfo",strVerify);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Always lets the request continue; no login or any failure only leaves the userinfo
        // attributes unset.
        return true;
    }
}
