// Stand-in for the Kakao SDK (not served here; sign-in is not rebuilt): login types.
package com.kakao.auth;

public enum AuthType {
    KAKAO_TALK,
    KAKAO_ACCOUNT,
    KAKAO_LOGIN_ALL
}
