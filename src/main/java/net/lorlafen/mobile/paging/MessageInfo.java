/*
 * Read-only summary of one chat room, with a last message, unread count, member count and names.
 * The fields have only getters, so an instance keeps these defaults unless they are filled in from
 * outside this class's methods.
 */
package net.lorlafen.mobile.paging;

public final class MessageInfo {
    private int unreadCount;
    private String lastMessage;
    /**
     * Boxed and without an initialiser, so it is null by default, as is lastMessage.
     */
    private Long timestamp;
    private String nickname = "";
    private String status = "N";
    private String roomName = "";
    private Integer type = 0;
    private String avatarUrl = "";
    private String memo = "";
    private String receiverName = "";
    private String senderPhone = "";
    private String receiverName2 = "";
    /**
     * Field initialisers run in order, so this copies type's value of 0, and limit below copies 0
     * from memberCount in turn.
     */
    private Integer memberCount = this.type;
    private Integer limit = this.memberCount;

    public final int getUnreadCount() {
        return this.unreadCount;
    }

    public final String getLastMessage() {
        return this.lastMessage;
    }

    public final Long getTimestamp() {
        return this.timestamp;
    }

    public final String getRoomName() {
        return this.roomName;
    }

    public final Integer getMemberCount() {
        return this.memberCount;
    }

    /**
     * Returns the receiverName field, not a separate sender field.
     */
    public final String getSenderName() {
        return this.receiverName;
    }

    public final String getSenderPhone() {
        return this.senderPhone;
    }

    public final String getAvatarUrl() {
        return this.avatarUrl;
    }

    /**
     * Backed by receiverName2, which is a different field from the one returned by getSenderName.
     */
    public final String getReceiverName() {
        return this.receiverName2;
    }

    public final Integer getType() {
        return this.type;
    }
}
