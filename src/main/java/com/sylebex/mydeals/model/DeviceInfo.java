/*
 * Holds device, app, member and location details as a Gson data object. Fields marked with
 * SerializedName are written to and read from JSON under the given key, while transient fields are
 * skipped by Gson and live only in memory. The accessors only store and return values, with no
 * checks or conversions.
 */
package com.sylebex.mydeals.model;

import com.google.gson.annotations.SerializedName;

public class DeviceInfo {
    /**
     * Kept as the string the caller supplies; no date or zone format is enforced here.
     */
    @SerializedName("location_updated_dts")
    private String locationUpdatedDts;
    @SerializedName("location_time_zone")
    private String locationTimeZone;
    /**
     * A primitive double, so an unset coordinate is written as 0.0 instead of being left out of
     * the JSON.
     */
    @SerializedName("location_latitude")
    private double latitude;
    @SerializedName("location_longitude")
    private double longitude;
    /**
     * The udid has both a getter and a setter and is written under "udid".
     */
    @SerializedName("udid")
    private String udid;
    @SerializedName("os")
    private String os;
    @SerializedName("os_version")
    private String osVersion;
    @SerializedName("device_type")
    private String deviceType;
    @SerializedName("device_model")
    private String deviceModel;
    @SerializedName("device_version")
    private String deviceVersion;
    @SerializedName("software_version")
    private String softwareVersion;
    @SerializedName("last_used_at")
    private String lastUsedAt;
    @SerializedName("name")
    private String name;
    /**
     * Booleans default to false and are always written, while unset string fields are left out
     * under Gson's default of not serializing nulls.
     */
    @SerializedName("push_opt_in")
    private boolean pushOptIn;
    @SerializedName("geolocation_opt_in")
    private boolean geolocationOptIn;
    /**
     * push_token, firebase_push_token and gcm_id are three separate fields, each with its own
     * setter; nothing here copies one value into another.
     */
    @SerializedName("push_token")
    private String pushToken;
    @SerializedName("firebase_push_token")
    private String firebasePushToken;
    @SerializedName("software_name")
    private String softwareName;
    @SerializedName("software_identifier")
    private String softwareIdentifier;
    @SerializedName("gcm_id")
    private String gcmId;
    @SerializedName("program_id")
    private String programId;
    @SerializedName("program_key")
    private String programKey;
    /**
     * memberId has a getter, but memberKey beside it has only a setter.
     */
    @SerializedName("member_id")
    private String memberId;
    @SerializedName("member_key")
    private String memberKey;
    @SerializedName("organization_id")
    private String organizationId;
    @SerializedName("email")
    private String email;
    @SerializedName("active")
    private boolean active;
    @SerializedName("signed_in")
    private boolean signedIn;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("updated_at")
    private String updatedAt;

    /**
     * transient keeps these five fields out of Gson output and input, so the session token,
     * country code, account, advertising and install ids are reachable only through their
     * accessors.
     */
    private transient String sessionToken;
    private transient String countryCode;
    private transient String accountId;
    private transient String advertisingId;
    private transient String installId;

    /**
     * userAgent is also transient, so only program_name and the keys below follow it into the
     * JSON.
     */
    private transient String userAgent;
    @SerializedName("program_name")
    private String programName;

    /**
     * Unlike the snake_case keys above, this key and the two below use camelCase exactly as
     * written.
     */
    @SerializedName("organizationKey")
    private String organizationKey;

    @SerializedName("organizationName")
    private String organizationName;

    @SerializedName("provisioningMethod")
    private String provisioningMethod;

    /**
     * Every field starts at its Java default: null for strings, 0.0 for coordinates and false for
     * flags.
     */
    public DeviceInfo() {

    }

    /**
     * Like many fields here, this one has a setter but no getter, so its value leaves the object
     * only through serialization.
     */
    public void setLocationUpdatedDts(String locationUpdatedDts) {
        this.locationUpdatedDts = locationUpdatedDts;
    }

    public void setLocationTimeZone(String locationTimeZone) {
        this.locationTimeZone = locationTimeZone;
    }

    /**
     * Returns the stored value, or 0.0 if setLatitude was never called.
     */
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setLastUsedAt(String lastUsedAt) {
        this.lastUsedAt = lastUsedAt;
    }

    /**
     * The device's Bluetooth name, sent as "name".
     */
    public String getUserName() {
        return name;
    }

    /**
     * Writes the same "name" field that getUserName reads.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setPushOptIn(boolean pushOptIn) {
        this.pushOptIn = pushOptIn;
    }

    public void setGeolocationOptIn(boolean geolocationOptIn) {
        this.geolocationOptIn = geolocationOptIn;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public void setFirebasePushToken(String firebasePushToken) {
        this.firebasePushToken = firebasePushToken;
    }

    /**
     * Only stored in memory; being transient, it never appears in the serialized body.
     */
    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public String getInstallId() {
        return installId;
    }

    public void setInstallId(String installId) {
        this.installId = installId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getProgramId() {
        return programId;
    }

    public void setProgramId(String programId) {
        this.programId = programId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getSoftwareName() {
        return softwareName;
    }

    public void setSoftwareName(String softwareName) {
        this.softwareName = softwareName;
    }

    public String getSoftwareIdentifier() {
        return softwareIdentifier;
    }

    public void setSoftwareIdentifier(String softwareIdentifier) {
        this.softwareIdentifier = softwareIdentifier;
    }

    public void setGcmId(String gcmId) {
        this.gcmId = gcmId;
    }

    public void setProgramKey(String programKey) {
        this.programKey = programKey;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * active and signedIn are write-only from outside and are always serialized, false when unset.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSignedIn(boolean signedIn) {
        this.signedIn = signedIn;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    public void setOrganizationKey(String organizationKey) {
        this.organizationKey = organizationKey;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public void setProvisioningMethod(String provisioningMethod) {
        this.provisioningMethod = provisioningMethod;
    }
}
