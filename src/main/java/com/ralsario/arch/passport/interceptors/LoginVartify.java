/*
 * Decides whether a request carries a login and returns the user data as a JSON string, or null
 * when it does not. varify first looks for three login values in cookies, then in request
 * parameters, and can write parameter-supplied values back as cookies. With isLocal it accepts a
 * uid made of two parts joined by an underscore without any remote call. Otherwise it forwards the
 * request's headers, plus any parameter-supplied values as cookies, to LoginInterceptor.VERTIFY,
 * and returns the reply's userinfo field when its code is 0.
 */
package com.ralsario.arch.passport.interceptors;

import com.alibaba.fastjson.JSONObject;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class LoginVartify {
    /**
     * cookie 的 name
     */
    private static String DJTOKEN = "djfrttok";
    /**
     * Together with DJTOKEN, these name both the cookies and the request parameters varify reads;
     * a login needs all three.
     */
    private static String DJUID = "djfrtuid";
    private static String DJEXP = "djfrtexp";
    /**
     * Request parameters copied into host-only cookies when the login values come from parameters.
     */
    private static String COM58UID = "uid";
    private static String COM58PHONE = "phone";

    public static String varify(HttpServletRequest request,HttpServletResponse response,boolean isLocal,boolean needSetCookie) throws Exception{
        /**
         * 从cookie 和 request的parma中获取 userinfo
         */
        int intCookie = 0;
        // intCookie and intPATH count how many of the three names were found in each source; only
        // a count of 3 in one source is treated as logged in.
        int intPATH = 0;
        String strUserCookies = "";
        String strToken = null,strUid=null,strExp = null;
        Cookie[] cookies = request.getCookies();
        if(cookies != null && cookies.length != 0){
            for(Cookie cookie : cookies){
                if(cookie.getName().equals(DJTOKEN)&& StringUtils.isNotBlank(cookie.getValue())){
                    // Counted only on the first match, so a repeated cookie name overwrites the
                    // value without pushing the count past 3.
                    if(strToken == null){
                        intCookie++;
                    }
                    strToken = cookie.getValue().trim();
                }
                if(cookie.getName().equals(DJUID)&& StringUtils.isNotBlank(cookie.getValue())){
                    if(strUid == null){
                        intCookie++;
                    }
                    strUid = cookie.getValue().trim();
                }
                if(cookie.getName().equals(DJEXP)&& StringUtils.isNotBlank(cookie.getValue())){
                    if(strExp == null){
                        intCookie++;
                    }
                    strExp = cookie.getValue().trim();
                }
            }
        }
        //cooike中不存在完整的登陆信息
        if(intCookie < 3){
            System.out.println("cookie中并没有同时拥有这【djfrttok】【djfrtuid】【djfrtexp】三个cookie值，从path中获取");
            // Parameters overwrite all three values, including any found in cookies, so a partial
            // cookie set is never mixed with parameters.
            strToken = request.getParameter(DJTOKEN);
            if(StringUtils.isNotBlank(strToken)){
                intPATH++;
                // Builds a Cookie-header fragment such as djfrttok=t;djfrtuid=u for the remote
                // call, adding the separator only after the first entry.
                if(StringUtils.isNotBlank(strUserCookies)){
                    strUserCookies = strUserCookies+";"+DJTOKEN+"="+strToken;
                }else{
                    strUserCookies += DJTOKEN+"="+strToken;
                }
            }
            strUid = request.getParameter(DJUID);
            if(StringUtils.isNotBlank(strUid)){
                intPATH++;
                if(StringUtils.isNotBlank(strUserCookies)){
                    strUserCookies = strUserCookies+";"+DJUID+"="+strUid;
                }else{
                    strUserCookies += DJUID+"="+strUid;
                }
            }
            strExp = request.getParameter(DJEXP);
            if(StringUtils.isNotBlank(strExp)){
                intPATH++;
                if(StringUtils.isNotBlank(strUserCookies)){
                    strUserCookies = strUserCookies+";"+DJEXP+"="+strExp;
                }else{
                    strUserCookies += DJEXP+"="+strExp;
                }
            }
            //path中完整的登录信息，将登陆信息写入当前域
        }
        // E.g. two cookies and two parameters gives counts 2 and 2, so the request has no login.
        if(intPATH < 3 && intCookie < 3){
            System.out.println("<<<----passport interceptor<----user has not login!");
             return null;
        }
        System.out.println("strUserCookies is "+StringUtils.replace(strUserCookies, strToken, "***"));
        // Only runs when the values came from parameters, since intPATH stays 0 whenever all three
        // cookies were present.
        if(intPATH == 3 && needSetCookie){
            String strDomain = request.getHeader("Host");
            // Keeps the last two labels of Host, e.g. a.b.example.com gives .example.com, so the
            // cookies are shared across subdomains; a one-label host is used unchanged.
            String[] arryDomain = strDomain.split("\\.");
            if(arryDomain.length>=2){
                strDomain = "."+arryDomain[arryDomain.length-2]+"."+arryDomain[arryDomain.length-1];
            }
            Cookie cookie = new Cookie(DJTOKEN, strToken);
            cookie.setDomain(strDomain);
            cookie.setPath("/");
            response.addCookie(cookie);
            cookie = new Cookie(DJUID, strUid);
            cookie.setDomain(strDomain);
            cookie.setPath("/");
            response.addCookie(cookie);
            cookie = new Cookie(DJEXP, strExp);
            cookie.setDomain(strDomain);
            cookie.setPath("/");
            response.addCookie(cookie);
            String str58comUid = request.getParameter(COM58UID);
            if(StringUtils.isNotBlank(str58comUid)) {
                cookie = new Cookie(COM58UID, str58comUid);
                // Unlike the three login cookies, these are set on the exact Host.
                cookie.setDomain(request.getHeader("Host"));
                cookie.setPath("/");
                response.addCookie(cookie);
            }
            String str58comPhone = request.getParameter(COM58PHONE);
            if(StringUtils.isNotBlank(str58comPhone)) {
                cookie = new Cookie(COM58PHONE, str58comPhone);
                cookie.setDomain(request.getHeader("Host"));
                cookie.setPath("/");
                response.addCookie(cookie);
            }
            System.out.println("将cookie写入当前域成功\t"+strUid+"\t"+strExp+"\t"+str58comUid+"\t"+str58comPhone);
        }

        //本地校验
        if(isLocal){
            // E.g. uid abc_123 returns {"id":"123"}; any other number of parts falls through to
            // the remote check.
            String[] arryUid = strUid.split("_");
            if(arryUid.length == 2){
                JSONObject jsonRes = new JSONObject();
                jsonRes.put("id",arryUid[1]);
                System.out.println("<<<---passport interceptor<---login local check success.");
                return jsonRes.toJSONString();
            }
        }

        /**
         * 远程调用登陆判断接口
         */
        //获取http请求中的所有请求头。
        //创建http请求头。
        Enumeration<String> headerNames = request.getHeaderNames();
        Map<String,String> headers = new HashMap<String,String>();
        while(headerNames.hasMoreElements()){
            String headerName = headerNames.nextElement();
            // Host is dropped because the call goes to a different server, and accept-encoding so
            // the caller's compression support is not passed on.
            if(headerName.equalsIgnoreCase("host") ||headerName.equalsIgnoreCase("accept-encoding")){
                continue;
            }
            headers.put(headerName,request.getHeader(headerName));
        }
        // strUserCookies is only non-empty when the values came from parameters; cookie-sourced
        // logins already travel in the copied Cookie header.
        if(StringUtils.isNotBlank(strUserCookies)){
            if(headers.containsKey("Cookie")){
                headers.put("Cookie",headers.get("Cookie")+"; "+strUserCookies);
            }else{
                headers.put("Cookie",strUserCookies);
            }
        }

        // Sends a GET with the assembled headers to the URL set up by
        // LoginInterceptor.initRequestHost.
        String strVerifyRes = HttpsUtil.httpRequest(LoginInterceptor.VERTIFY, HttpsUtil.Method.GET,headers);
        System.out.println("<<<---passport interceptor<---vertify result = "+strVerifyRes);
        if(StringUtils.isBlank(strVerifyRes)){
            System.out.println("<<<---passport interceptor<---login check failed.");
            return null;
        }
        JSONObject jsonRes = JSONObject.parseObject(strVerifyRes);
        Integer intCode = jsonRes.getInteger("code");
        // A missing code or any code other than 0 counts as failure, as does a blank reply above.
        if(intCode != null && intCode == 0){
            System.out.println("<<<---passport interceptor<---login remote check success.");
            return jsonRes.getString("userinfo");
        }
        System.out.println("<<<---passport interceptor<---login remote check failed.");
        return null;
    }
}
