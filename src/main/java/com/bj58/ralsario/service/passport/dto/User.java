/*
 * Carries the id of a user who passed the login check.
 */
package com.bj58.ralsario.service.passport.dto;

/**
 * 登录校验返回的用户信息
 */
public class User {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
