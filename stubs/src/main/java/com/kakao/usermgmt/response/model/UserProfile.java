// Stand-in for the Kakao SDK (not the SDK itself).
package com.kakao.usermgmt.response.model;

public class UserProfile {
    private final long id;
    private final String email;
    private final String nickname;

    public UserProfile(long id, String email, String nickname) {
        this.id = id;
        this.email = email;
        this.nickname = nickname;
    }

    public long getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getNickname() {
        return nickname;
    }
}
