package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user as the server returns it and AppSessionManager stores it.
 */
public class User {
    @SerializedName("user_id")
    public String userId;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    @SerializedName("user_email")
    public String userEmail;
    @SerializedName("image_url")
    public String imageUrl;
    @SerializedName("organization_id")
    public String organizationId;
    public Organization organization;
    /** The role the user signed in with; role may differ from it in player mode. */
    public String original_role;
    private String role;
    @SerializedName("is_guest")
    public boolean isGuest;
    /** Appended to every media URL of the user's organization. */
    @SerializedName("cdn_signature")
    public String cdnSignature;
    @SerializedName("access_token")
    private String accesstoken;
    @SerializedName("refresh_token")
    public String refreshtoken;

    public String getAccesstoken() {
        return accesstoken;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public static class Organization {
        public String name;
        @SerializedName("image_url")
        public String imageUrl;
        /** Whether the organization lets its users switch to player mode. */
        @SerializedName("player_mode")
        public boolean playerMode;
    }
}
