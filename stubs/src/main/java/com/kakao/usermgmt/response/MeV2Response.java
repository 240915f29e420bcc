// Stand-in for the Kakao SDK (not the SDK itself).
package com.kakao.usermgmt.response;

import com.kakao.usermgmt.response.model.UserAccount;
import com.kakao.util.OptionalBoolean;

public class MeV2Response {
    private final long id;
    private final UserAccount kakaoAccount;
    private final String nickname;

    public MeV2Response(long id, String email, String nickname) {
        this.id = id;
        this.kakaoAccount = new UserAccount(email);
        this.nickname = nickname;
    }

    public OptionalBoolean hasSignedUp() {
        // Always TRUE here; the SDK answers per user.
        return OptionalBoolean.TRUE;
    }

    public UserAccount getKakaoAccount() {
        return kakaoAccount;
    }

    public String getNickname() {
        return nickname;
    }

    public long getId() {
        return id;
    }
}
