/*
 * Holds one stored account profile: identity and names, platform address, vertical and app
 * selection, a refresh token, a salt and database id, three sync timestamps and a secure flag.
 * LocalUserDAO maps each field to a column of the local_user table and back, and the row id comes
 * from AbstractModel. getColor passes the email to the color generator from ImageViewKt on every
 * call rather than storing a color. Both lifecycle hooks are empty, so creating or updating a
 * LocalUser runs no preparation of its own.
 */
package com.elvotia.core.data.localuser;

import com.elvotia.core.common.extensions.ImageViewKt;
import com.elvotia.core.data.model.AbstractModel;

import java.io.Serializable;

public class LocalUser extends AbstractModel implements Serializable {

    private String email;
    private String firstName;
    private String lastName;
    private String platformUrl;
    private String verticalMetier;
    private String refreshToken;
    private String dbId;
    private String salt;
    private String customApp;
    /**
     * Each starts at 0, matching the DEFAULT 0 of their columns, and fromCursor also turns a NULL
     * column into 0 because these fields are primitive longs.
     */
    private long timestampContext = 0, timestampStructure = 0, timestampTask = 0;
    /**
     * Boxed so it can stay null until set, for example on a user built by LocalUserDAO.fromDAAUser
     * before any id is known.
     */
    private Long elvotiaId;
    /**
     * Boxed and nullable. getSecuredUsers skips rows where this is null, and getLocalUser requires
     * it to be non-null.
     */
    private Long appId;
    /**
     * Stored in the is_secure column. It is false unless set, and fromDAAUser sets it to false
     * explicitly.
     */
    private boolean secure;

    @Override
    public void beforeCreate() {

    }

    @Override
    public void beforeUpdate() {

    }

    public Long getAppId() {
        return appId;
    }

    /**
     * The color is derived from the current email each time, so changing the email changes the
     * color returned.
     */
    public int getColor() {
        return ImageViewKt.getColorGenerator().getColor(email);
    }

    public String getCustomApp() {
        return customApp;
    }

    public Long getElvotiaId() {
        return elvotiaId;
    }

    public String getDbId() {
        return dbId;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPlatformUrl() {
        return platformUrl;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getSalt() {
        return salt;
    }

    public long getTimestampContext() {
        return timestampContext;
    }

    public long getTimestampStructure() {
        return timestampStructure;
    }

    public long getTimestampTask() {
        return timestampTask;
    }

    public String getVerticalMetier() {
        return verticalMetier;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public void setCustomApp(String customApp) {
        this.customApp = customApp;
    }

    public void setElvotiaId(Long elvotiaId) {
        this.elvotiaId = elvotiaId;
    }

    public void setDbId(String dbId) {
        this.dbId = dbId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPlatformUrl(String platformUrl) {
        this.platformUrl = platformUrl;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setTimestampContext(long timestampContext) {
        this.timestampContext = timestampContext;
    }

    public void setTimestampStructure(long timestampStructure) {
        this.timestampStructure = timestampStructure;
    }

    public void setTimestampTask(long timestampTask) {
        this.timestampTask = timestampTask;
    }

    public void setVerticalMetier(String verticalMetier) {
        this.verticalMetier = verticalMetier;
    }

}
