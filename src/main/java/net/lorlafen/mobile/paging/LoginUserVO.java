/*
 * Holds the user id that MessageDetailAdapter compares to place chat rows.
 */
package net.lorlafen.mobile.paging;

public final class LoginUserVO {
    private String userId;

    public final String getUserId() {
        return this.userId;
    }
}
