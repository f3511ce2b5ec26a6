/*
 * Wraps the operator HTTP JSON API as static calls that share one session cookie. Each public
 * method builds a request with connection(), writes a UTF-8 JSON body for POST, PUT and DELETE,
 * and passes the connection to read(). It then maps the returned JSON into one of the nested data
 * classes. The cookie lives in a static field: init loads it from private shared preferences, read
 * replaces it from any "session=" Set-Cookie header, and clearSession wipes it. init must run
 * before signing in, because without an application context saveSessionCookie keeps nothing and
 * later requests go out without a Cookie header. Statuses outside 200–399 become ApiException,
 * which errorCode and isSessionInvalid interpret; the binary fetchers read bytes directly with
 * their own size caps.
 */
package ru.sytevio.operator;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state here is static and process-wide, so every caller in the process shares one session
 * cookie and one context; the private constructor below prevents instances.
 */
public final class OperatorApi {
    /**
     * Application context, set only by init; while it is null, saveSessionCookie returns before
     * touching either memory or storage, and clearSession can only reset memory.
     */
    private static Context appContext;
    /**
     * Holds the whole "session=value" pair, sent verbatim as the Cookie header; the empty string
     * means no session, and hasSession and connection both test for it.
     */
    private static String sessionCookie = "";

    private OperatorApi() {}

    /**
     * Restores the persisted cookie when the app starts, so a session survives a process restart;
     * the application context is stored instead of the argument, so a short-lived context passed
     * in is not kept alive. Calling init again simply reloads whatever is in storage.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        sessionCookie = appContext.getSharedPreferences("operator_session", Context.MODE_PRIVATE).getString("cookie", "");
    }

    private static void saveSessionCookie(String setCookie) {
        if (setCookie == null || setCookie.isEmpty() || appContext == null)
            return;
        // Only the "session=" cookie is kept; attributes after ';' are dropped.
        String first = setCookie.split(";", 2)[0].trim();
        // Example: "session=abc; Path=/; HttpOnly" is stored as "session=abc", while "csrf=x;
        // Path=/" fails this check and leaves the current session as it was.
        if (!first.startsWith("session="))
            return;
        sessionCookie = first;
        // The in-memory field is set before the asynchronous apply() write, so the next connection
        // already sends the new cookie even if the preference write has not finished.
        appContext.getSharedPreferences("operator_session", Context.MODE_PRIVATE).edit().putString("cookie", first).apply();
    }

    /**
     * Memory is cleared first and unconditionally, so requests stop carrying the cookie even
     * before init; the stored copy is removed only when a context exists.
     */
    public static void clearSession() {
        sessionCookie = "";
        if (appContext != null)
            appContext.getSharedPreferences("operator_session", Context.MODE_PRIVATE).edit().remove("cookie").apply();
    }

    public static boolean hasSession() { return sessionCookie != null && !sessionCookie.isEmpty(); }

    /**
     * Returns the full name=value pair rather than the bare value, or "" without a session;
     * webSessionCookie below returns the same string, which is also what connection sends.
     */
    public static String sessionCookieValue() { return sessionCookie == null ? "" : sessionCookie; }

    public static String webSessionCookie() { return sessionCookie == null ? "" : sessionCookie; }

    /**
     * Yields the server's "error" code only for ApiException; timeouts, JSON failures and
     * MfaRequiredException all give "", which is indistinguishable from an API error that carried
     * no code.
     */
    public static String errorCode(Throwable error) {
        if (error instanceof ApiException)
            return ((ApiException) error).error;
        return "";
    }

    /**
     * A 401 status, or one of the four listed codes at any status, counts as a lost session, so a
     * 403 carrying "account_disabled" also matches. Any throwable that is not an ApiException
     * returns false, so a timeout or a bodiless error turned into IllegalStateException by read is
     * never reported as an invalid session.
     */
    public static boolean isSessionInvalid(Throwable error) {
        if (!(error instanceof ApiException)) return false;
        ApiException api = (ApiException) error;
        String code = api.error == null ? "" : api.error;
        return api.status == 401 || "unauthorized".equals(code) || "session_expired".equals(code) || "account_disabled".equals(code) || "user_disabled".equals(code);
    }

    /**
     * Prepares the request without sending it; the network exchange starts later, when the caller
     * opens the output stream or read asks for the response code. The path is appended to the
     * configured base exactly as given, including any query string.
     */
    private static HttpURLConnection connection(String method, String path) throws Exception {
        URL url = new URL(BuildConfig.OPERATOR_API_BASE + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        // Every call gets a 7 s connect and 12 s read timeout; recordingAudio, mobileFrame and
        // previewFrame change only the read timeout after this returns.
        c.setConnectTimeout(7000);
        c.setReadTimeout(12000);
        // With the response cache off, repeated GETs such as auth/me or the notification poll
        // always reach the server instead of returning a stored copy.
        c.setUseCaches(false);
        // The cookie is captured when the connection is built, so a session change made
        // afterwards, for example by a concurrent login, does not alter a request already
        // prepared.
        if (sessionCookie != null && !sessionCookie.isEmpty())
            c.setRequestProperty("Cookie", sessionCookie);
        c.setRequestProperty("Accept", "application/json");
        // Output is enabled only for methods other than GET; the POST, PUT and DELETE callers here
        // all write a body, at least zero bytes, before calling read.
        if (!"GET".equals(method)) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        }
        return c;
    }

    /**
     * Completes the exchange: stores any session cookie, then returns the body text for 200–399 or
     * throws ApiException for other statuses. Lines are joined without their line breaks, which
     * does not matter for JSON, but the returned text is not byte-for-byte the response.
     */
    private static String read(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        // The cookie is stored before the status is checked, so a response that fails still
        // replaces the session. login depends on this: the cookie from a response asking for MFA
        // is already saved when MfaRequiredException is thrown, and completeMfa then sends it.
        // Every Set-Cookie line is read, since the session cookie need not be the last one.
        for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet())
            if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
                for (String cookie : header.getValue()) saveSessionCookie(cookie);
        // getErrorStream returns null when an error response has no body; that case becomes
        // IllegalStateException("HTTP 401") and so on, not ApiException, so errorCode then gives
        // "" and isSessionInvalid false.
        InputStream is = code >= 200 && code < 400 ? c.getInputStream() : c.getErrorStream();
        if (is == null)
            throw new IllegalStateException("HTTP " + code);
        StringBuilder sb = new StringBuilder();
        // The body is decoded as UTF-8, and try-with-resources closes the reader together with the
        // underlying stream, even when readLine throws.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null)
                sb.append(line);
        }
        // Example: a 403 with {"error":"session_expired"} throws ApiException(403,
        // "session_expired", body); a 502 HTML page fails JSON parsing, so the code stays "" and
        // the message becomes "HTTP 502".
        if (code < 200 || code >= 400) {
            String raw = sb.toString();
            String error = "";
            try {
                JSONObject json = new JSONObject(raw);
                error = json.optString("error", "");
            } catch (Throwable ignored) {
                error = "";
            }
            throw new ApiException(code, error, raw);
        }
        return sb.toString();
    }

    /**
     * Carries a failed response from read: status is the HTTP code, error the server's code,
     * payload the raw body; after construction neither string field is null.
     */
    public static final class ApiException extends Exception {
        public final int status;
        public final String error;
        public final String payload;
        public ApiException(int status, String error, String payload) {
            // Example: ApiException(500, null, null) has message "HTTP 500", error "" and payload
            // "", while ApiException(401, "unauthorized", body) has message "unauthorized".
            super(error != null && !error.isEmpty() ? error : "HTTP " + status);
            this.status = status;
            this.error = error == null ? "" : error;
            this.payload = payload == null ? "" : payload;
        }
    }

    /**
     * Account built by parseUser from auth responses; the role helpers combine the role string
     * with the tenant flags and the permission list rather than trusting any single field.
     */
    public static final class UserInfo {
        public int id;
        public String username;
        public String displayName;
        public String role;
        public boolean tenantGlobal;
        public boolean tenantAdmin;
        public boolean tenantBaseOperator;
        public final List<Integer> pointIds = new ArrayList<>();
        public final List<Integer> organizationIds = new ArrayList<>();
        public final List<String> permissions = new ArrayList<>();
        public String email;
        public String phone;
        public String registrationStatus;
        public boolean emailVerified;
        public boolean selfRegistered;
        public int guestPassId;
        public long validUntilTs;

        /**
         * Requires both the "admin" role and one of global tenant, tenant admin or the "*"
         * permission; an "admin" with none of these is not treated as admin, and canOperate is
         * then false too, since its role is not "operator".
         */
        public boolean isAdmin() {
            return "admin".equals(role) && (tenantGlobal || tenantAdmin || permissions.contains("*"));
        }
        /**
         * The tenant flag alone is enough, so an account whose role is "user" but which has
         * tenant_base_operator set also counts as base operator and as backoffice.
         */
        public boolean isBaseOperator() { return "base_operator".equals(role) || tenantBaseOperator; }
        public boolean isBackoffice() { return isAdmin() || isBaseOperator(); }
        public boolean isOperator() { return "operator".equals(role); }
        public boolean isUser() { return "user".equals(role); }
        public boolean isGuest() { return "guest".equals(role); }
        public boolean canOperate() { return isAdmin() || isOperator(); }
        /**
         * The "*" entry grants every key; otherwise matching is exact and case-sensitive against
         * the list parsed from "permissions".
         */
        public boolean hasPermission(String key) { return permissions.contains("*") || permissions.contains(key); }
    }

    /**
     * Thrown by login when the server asks for a second factor; read has already stored any cookie
     * from that response, so completeMfa continues on it, whereas calling login again would clear
     * it first.
     */
    public static final class MfaRequiredException extends Exception {
        public MfaRequiredException() { super("mfa_required"); }
    }

    /**
     * One linked person card; parseProfileCard fills it, defaulting enabled to true and every
     * missing string to "".
     */
    public static final class ProfileCard {
        public int personId;
        public int objectId;
        public String objectName;
        public String fullName;
        public String address;
        public String unit;
        public String phone;
        public String email;
        public String linkStatus;
        public boolean enabled;
        public final List<ProfileVehicle> vehicles = new ArrayList<>();
    }

    public static final class ProfileVehicle {
        public int id;
        public String plate;
        public boolean enabled;
        public boolean blocked;
        public String make;
        public String model;
        public String color;
    }

    /**
     * Flattened result of registrationState and profileCard; request fields keep 0 or "" when the
     * response has no registration_request object, and invite fields do the same without an invite
     * object.
     */
    public static final class RegistrationState {
        public String email;
        public String phone;
        public String status;
        public boolean emailVerified;
        public boolean selfRegistered;
        public final List<ProfileCard> profiles = new ArrayList<>();
        public final List<RegistrationObject> objects = new ArrayList<>();
        public int requestId;
        public int requestObjectId;
        public String requestStatus = "";
        public String requestReason = "";
        public String inviteCode = "";
        public int inviteOrganizationId;
        public String inviteOrganizationName = "";
        public int inviteObjectId;
        public String inviteObjectName = "";
        public String inviteObjectAddress = "";
        public String inviteStatus = "";
        public int inviteAddressUnitId;
        public String inviteAddressDisplay = "";
        public int inviteAddressTemplateId;
        public String inviteAddressValue = "";
        public int inviteTransferId;
    }

    public static final class RegistrationObject {
        public int id;
        public String name;
        public String address;

        @Override public String toString() {
            // Display text for a list, e.g. name "Tower" with address "Main 1" gives "Tower · Main
            // 1"; a null or empty address gives just the name.
            return name + (address == null || address.isEmpty() ? "" : " · " + address);
        }
    }

    public static final class AddressTemplate {
        public int id;
        public int objectId;
        public String name;
        public String prefix;
        public String suffix;
        public String unitKind;
        public String inputLabel;
        public String valuePattern;
        public int defaultVehicleLimit;

        @Override public String toString() {
            // Adds the vehicle-limit note only for a positive limit, e.g. limit 2 appends " ·
            // лимит авто 2" to the name, while 0 or a negative value shows the name alone.
            return name + (defaultVehicleLimit > 0 ? " · лимит авто " + defaultVehicleLimit : "");
        }
    }

    public static final class AddressUnit {
        public int id;
        public int objectId;
        public int templateId;
        public String objectName;
        public String displayAddress;
        public String unitValue;
        public String templateName;
        public String unitKind;
        public int effectiveVehicleLimit;
        public int vehicleCount;
        public final List<AddressMember> members = new ArrayList<>();

        /**
         * True only if this user id appears among members with role exactly "primary"; a member
         * listed with any other role, or an absent user, gives false.
         */
        public boolean isPrimary(int userId) {
            for (AddressMember member : members)
                if (member.userId == userId && "primary".equals(member.role)) return true;
            return false;
        }
    }

    public static final class AddressMember {
        public int userId;
        public int personId;
        public String role;
        public String displayName;
        public String email;
        public String phone;
        public int vehicleCount;
        /**
         * Boxed so it can be null; parseAddressUnit stores null both for a JSON null and for a
         * missing key, and setAddressMemberSlots sends null back as JSON null.
         */
        public Integer vehicleSlotLimit;
    }

    public static final class RegistrationAdminRequest {
        public int id;
        public int userId;
        public int objectId;
        public String email;
        public String phone;
        public String fullName;
        public String objectName;
        public String objectAddress;
        public String registrationAddress;
        public int addressUnitId;
        public boolean addressDuplicate;
        /**
         * Only the length of the existing_residents array is kept by loadRegistrationRequests, not
         * the residents themselves; a missing array counts as 0.
         */
        public int existingResidentCount;
        public String status;
        public String requestedAt;
    }

    public static final class IdentityChangeAdminRequest {
        public int id;
        public int userId;
        public int personId;
        public int objectId;
        public String email;
        public String displayName;
        public String fullName;
        public String objectName;
        public String kind;
        public String newValue;
        public String status;
        public String requestedAt;
    }

    public static final class RegistrationAuditEvent {
        public int id;
        public int actorUserId;
        public int targetUserId;
        public int objectId;
        public int personId;
        public int requestId;
        public String event;
        public String actorUsername;
        public String targetUsername;
        public String targetName;
        public String objectName;
        public String createdAt;
        public String details;
    }

    /**
     * Voice registration settings; operatorConfig reads every field with strict getters, so the
     * object is never returned partly filled.
     */
    public static final class SipConfig {
        public String host;
        public int port;
        public String user;
        public String password;
    }

    /**
     * remaining is -1 when the server sends null or omits it, which keeps it apart from a real 0;
     * override is meaningful only when hasOverride is true and is 0 otherwise.
     */
    public static final class VehicleLimitInfo {
        public int organizationId;
        public String organizationName = "";
        public int defaultLimit;
        public int effectiveLimit;
        public int vehicleCount;
        public int remaining;
        public boolean hasOverride;
        public int override;
    }

    /**
     * Guest-pass quota per organization; the restriction fields keep "none", 0 and "" unless the
     * server sends a restriction object, and maxDurationMinutes defaults to one week.
     */
    public static final class GuestLimitInfo {
        public int organizationId;
        public String organizationName = "";
        public int defaultLimit;
        public int effectiveLimit;
        public int activeGuestNumbers;
        public int remaining;
        public boolean hasOverride;
        public int override;
        public int maxPassUses;
        public int maxDurationMinutes;
        public boolean restricted;
        public String restrictionMode = "none";
        public long restrictedUntilTs;
        public String restrictionReason = "";
    }

    /**
     * Editable copy of a managed account; updateUser serializes its role, flags, id lists and
     * courier units back in full, so in-place edits to these lists are what gets sent.
     */
    public static final class AdminUser {
        public int id;
        public String username;
        public String displayName;
        public String role;
        public String accessRole;
        public boolean enabled;
        public String sipExtension;
        public boolean acceptFallbackCalls;
        public String email;
        public String phone;
        public String registrationStatus;
        public boolean emailVerified;
        public boolean selfRegistered;
        public final List<Integer> pointIds = new ArrayList<>();
        public final List<Integer> objectIds = new ArrayList<>();
        public final List<Integer> organizationIds = new ArrayList<>();
        public final List<String> permissions = new ArrayList<>();
        public final Map<String, Boolean> permissionOverrides = new HashMap<>();
        public final List<VehicleLimitInfo> vehicleLimits = new ArrayList<>();
        public final List<GuestLimitInfo> guestLimits = new ArrayList<>();
        public final List<CourierUnit> courierUnits = new ArrayList<>();
    }

    public static final class CourierUnit {
        public int id;
        public int objectId;
        public String objectName;
        public String unitKind;
        public String unitKindLabel;
        public String unitNumber;
        /**
         * Filled only by loadCourierData; units inside AdminUser from loadUsers keep the empty
         * default, and updateUser does not send it.
         */
        public String timeZone = "";
    }

    public static final class VehicleListResult {
        public final List<VehicleInfo> vehicles = new ArrayList<>();
        public final List<VehicleLimitInfo> limits = new ArrayList<>();
    }

    public static final class VehicleInfo {
        public int id;
        public int objectId;
        public String plate;
        public String label;
        public String objectName;
        public boolean enabled;
        public boolean hasPhoto;
    }

    public static final class VehicleRequestResult {
        public int requestId;
        public String status;
        /**
         * Copied from the server's requires_approval flag, false when absent, for both add and
         * delete requests.
         */
        public boolean requiresApproval;
    }

    public static final class GuestPassListResult {
        public final List<GuestPassInfo> passes = new ArrayList<>();
        public final List<GuestLimitInfo> limits = new ArrayList<>();
    }

    public static final class GuestPassInfo {
        public int id;
        public String name;
        public String plates;
        public String state;
        public int pointCount;
        public long validFromTs;
        public long validUntilTs;
        public String validFromText = "";
        public String validUntilText = "";
        public String timeZone = "";
        /**
         * Copied as-is from time_scope; parsing gives it no meaning here.
         */
        public String timeScope = "";
        public boolean allowManualOpen;
        public int maxUses;
        public int usedCount;
    }

    public static final class GuestCreateResult {
        public int passId;
        public String code;
        public long validUntilTs;
        public String validUntilText = "";
        public String timeZone = "";
        public int maxUses;
    }

    public static final class CourierData {
        public final List<CourierUnit> units = new ArrayList<>();
        public final List<CourierRequest> requests = new ArrayList<>();
    }

    public static final class CourierRequest {
        public int id;
        public int objectId;
        public String objectName;
        public String unitKind;
        public String unitKindLabel;
        public String unitNumber;
        public long validFromTs;
        public long validUntilTs;
        public long eligibleAfterTs;
        public String validFromText = "";
        public String validUntilText = "";
        public String eligibleAfterText = "";
        public String timeZone = "";
        public String state;
        public String usedPlate;
        public String usedAt;
        public String blockedReason;
        public final List<Integer> pointIds = new ArrayList<>();
    }

    public static final class CourierCreateResult {
        public int id;
        public long validFromTs;
        public long validUntilTs;
        public long eligibleAfterTs;
        public String validFromText = "";
        public String validUntilText = "";
        public String eligibleAfterText = "";
        public String timeZone = "";
        public final List<Integer> pointIds = new ArrayList<>();
    }

    public static final class UserEventInfo {
        public int id;
        public String plate;
        public String decision;
        public String resultLabel;
        public String direction;
        public String createdAt;
        public String timeZone = "";
        public String objectName;
        public String pointName;
        public String camera;
        public boolean special;
        public boolean hasPhoto;
    }

    /**
     * Pass as seen by its holder; remaining is -1 for a null or missing value, and points carry
     * only id, name and the object name, stored in siteId.
     */
    public static final class GuestPassView {
        public int id;
        public String name;
        public long validFromTs;
        public long validUntilTs;
        public String validFromText = "";
        public String validUntilText = "";
        public String timeZone = "";
        public boolean allowManualOpen;
        public int maxUses;
        public int usedCount;
        public int remaining;
        public final List<String> plates = new ArrayList<>();
        public final List<PointInfo> points = new ArrayList<>();
    }

    /**
     * Shared by loadCatalog and loadGuestPassView; only the catalog fills the voice, camera and
     * access fields, and in the guest view siteId holds the object name instead of a site id.
     */
    public static final class PointInfo {
        public int id;
        public String name;
        public String siteId;
        public String voiceExtension;
        public String voiceStatus;
        public String callCameraStream;
        public boolean guestAllowed;
        public boolean courierAllowed;
        public String accessUnavailableReason;
        public final List<CameraInfo> cameras = new ArrayList<>();

        @Override public String toString() {
            // Returns the name alone so adapters can show points directly; a point built without a
            // name would show "null".
            return name;
        }
    }

    public static final class AppNotification {
        public int id;
        public String kind;
        public String title;
        public String body;
        public int imageEventId;
        public int passageId;
        public int objectId;
        public String createdAt;
        public String timeZone = "";
        public boolean read;
    }

    public static final class GuestAbuseAlert {
        public int id;
        public int userId;
        public int organizationId;
        public int issueCount;
        public int threshold;
        public int windowHours;
        public String plate;
        public String username;
        public String displayName;
        public String organizationName;
        public String createdAt;
        public boolean autoBlocked;
        public String restrictionMode;
        public long restrictedUntilTs;
        public String restrictionReason;
    }

    /**
     * Catalog object with its points in server order; timeZone stays "" when the catalog omits it.
     */
    public static final class ObjectInfo {
        public int id;
        public int organizationId;
        public String name;
        public String address;
        public String timeZone = "";
        public final List<PointInfo> points = new ArrayList<>();

        @Override public String toString() {
            return name;
        }
    }

    public static final class CameraInfo {
        public String streamId;
        public String name;
        public String ip;
        public String model;
        public boolean lowLive;

        @Override public String toString() {
            // Marks low-bandwidth streams, e.g. a camera named "Gate" with low_live set shows as
            // "Gate · LOW".
            return name + (lowLive ? " · LOW" : "");
        }
    }

    public static final class RelayReason {
        public int id;
        public int pointId;
        public String source;
        public String sourceLabel;
        public String summary;
        public String plate;
        public String actorLabel;
        public String createdAt;
        public int objectId;
        public String timeZone;
        public String operationId;
        public String status;
        public String streamId;
    }

    public static final class AiReply {
        public String assistantName;
        public String answer;
        public String engine;
        public boolean transferSuggested;
    }

    public static final class RecordingInfo {
        public String id;
        public String direction;
        public String extension;
        public String pointName;
        public String objectName;
        public String createdAt;
        public long size;
    }

    /**
     * Tolerant of missing fields: strings become "", display_name falls back to username, role to
     * "user", numbers to 0, and absent arrays leave the lists empty. A user object without a role
     * is therefore treated as a plain user by isUser and gets no backoffice rights.
     */
    private static UserInfo parseUser(JSONObject json) {
        UserInfo user = new UserInfo();
        user.id = json.optInt("id", 0);
        user.username = json.optString("username", "");
        user.displayName = json.optString("display_name", user.username);
        user.role = json.optString("role", "user");
        user.tenantGlobal = json.optBoolean("tenant_global", false);
        user.tenantAdmin = json.optBoolean("tenant_admin", false);
        user.tenantBaseOperator = json.optBoolean("tenant_base_operator", false);
        user.email = json.optString("email", "");
        user.phone = json.optString("phone", "");
        user.registrationStatus = json.optString("registration_status", "");
        user.emailVerified = json.optBoolean("email_verified", false);
        user.selfRegistered = json.optBoolean("self_registered", false);
        user.guestPassId = json.optInt("guest_pass_id", 0);
        user.validUntilTs = json.optLong("valid_until_ts", 0L);
        JSONArray points = json.optJSONArray("point_ids");
        if (points != null)
            for (int i = 0; i < points.length(); i++)
                user.pointIds.add(points.optInt(i));
        JSONArray orgs = json.optJSONArray("organization_ids");
        if (orgs != null)
            for (int i = 0; i < orgs.length(); i++)
                user.organizationIds.add(orgs.optInt(i));
        JSONArray perms = json.optJSONArray("permissions");
        if (perms != null)
            for (int i = 0; i < perms.length(); i++)
                user.permissions.add(perms.optString(i));
        return user;
    }

    /**
     * Clears any previous session first, so an old cookie is neither sent with the login nor left
     * in place if the login fails. The username is trimmed and the password sent exactly as typed.
     * On success the new cookie has already been stored by read before the user is parsed.
     */
    public static UserInfo login(String username, String password) throws Exception {
        clearSession();
        HttpURLConnection c = connection("POST", "/operator-api/v1/auth/login");
        JSONObject body = new JSONObject();
        body.put("username", username == null ? "" : username.trim());
        body.put("password", password == null ? "" : password);
        // The body is written before read so the request carries it; read then obtains the status,
        // which completes the exchange.
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject json = new JSONObject(read(c));
        // With mfa_required set, the body has no usable user; the cookie set by this response
        // stays stored for completeMfa.
        if (json.optBoolean("mfa_required", false))
            throw new MfaRequiredException();
        // A success body without a "user" object makes getJSONObject throw JSONException, after
        // the cookie was already stored.
        return parseUser(json.getJSONObject("user"));
    }

    /**
     * Does not clear the session, because it depends on the cookie kept from the preceding login;
     * the code is trimmed and upper-cased, so " ab12 " is sent as "AB12".
     */
    public static UserInfo completeMfa(String code) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/auth/mfa");
        JSONObject body = new JSONObject();
        body.put("code", code == null ? "" : code.trim().toUpperCase());
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject json = new JSONObject(read(c));
        return parseUser(json.getJSONObject("user"));
    }

    /**
     * Returns the raw JSON, so callers read the status fields themselves.
     */
    public static JSONObject mfaStatus() throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/auth/mfa/status");
        return new JSONObject(read(c));
    }

    public static JSONObject mfaEnrollStart() throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/auth/mfa/enroll/start");
        // Writing zero bytes still opens the output stream that connection enabled, so the POST is
        // sent with an empty body and read can then take the response.
        c.getOutputStream().write(new byte[0]);
        return new JSONObject(read(c));
    }

    /**
     * The code is trimmed but, unlike completeMfa and guestActivate, not upper-cased, so letters
     * are sent exactly as entered.
     */
    public static JSONObject mfaEnrollConfirm(String code) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/auth/mfa/enroll/confirm");
        JSONObject body = new JSONObject();
        body.put("code", code == null ? "" : code.trim());
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(read(c));
    }

    /**
     * Signs in with a guest code alone: the current session is dropped first, the code is trimmed
     * and upper-cased, and any cookie the response sets becomes the session. parseUser fills
     * guestPassId and validUntilTs when the user object contains them.
     */
    public static UserInfo guestActivate(String code) throws Exception {
        clearSession();
        HttpURLConnection c = connection("POST", "/operator-api/v1/auth/guest");
        JSONObject body = new JSONObject();
        body.put("code", code == null ? "" : code.trim().toUpperCase());
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject json = new JSONObject(read(c));
        return parseUser(json.getJSONObject("user"));
    }

    /**
     * Re-reads the account under the current cookie; if the server rejects it, read throws
     * ApiException, which callers can pass to isSessionInvalid.
     */
    public static UserInfo me() throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/auth/me");
        JSONObject json = new JSONObject(read(c));
        return parseUser(json.getJSONObject("user"));
    }

    /**
     * Starts self-registration from a clean state by clearing the session first; the email is
     * trimmed, the password sent untouched, and the invite code trimmed and upper-cased, with a
     * null code sent as "".
     */
    public static JSONObject startRegistration(String email, String password, String inviteCode) throws Exception {
        clearSession();
        HttpURLConnection c = connection("POST", "/operator-api/v1/auth/register/start");
        JSONObject body = new JSONObject();
        body.put("email", email == null ? "" : email.trim());
        body.put("password", password == null ? "" : password);
        body.put("invite_code", inviteCode == null ? "" : inviteCode.trim().toUpperCase());
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(read(c));
    }

    /**
     * Same flow as startRegistration but without an invite code and against the operator
     * registration endpoint; it also clears the current session first.
     */
    public static JSONObject startOperatorRegistration(String email, String password) throws Exception {
        clearSession();
        HttpURLConnection c = connection("POST", "/operator-api/v1/auth/operator-register/start");
        JSONObject body = new JSONObject();
        body.put("email", email == null ? "" : email.trim());
        body.put("password", password == null ? "" : password);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(read(c));
    }

    /**
     * The verify response body is discarded, but any session cookie it sets is stored by read
     * before me() runs, so the returned account is the one under that cookie; a failed
     * verification throws before me() is called.
     */
    public static UserInfo verifyOperatorRegistration(String email, String code) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/auth/operator-register/verify");
        JSONObject body = new JSONObject();
        body.put("email", email == null ? "" : email.trim());
        body.put("code", code == null ? "" : code.trim());
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        read(c);
        return me();
    }

    /**
     * Does not clear the session, so the invite is activated for the account already signed in;
     * the code is trimmed and upper-cased.
     */
    public static JSONObject activateRegistrationInvite(String code) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/auth/invite/activate");
        JSONObject body = new JSONObject();
        body.put("code", code == null ? "" : code.trim().toUpperCase());
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(read(c));
    }

    /**
     * Same two-step pattern as verifyOperatorRegistration: the verify call may set the session
     * cookie, and me() then loads the account under it.
     */
    public static UserInfo verifyRegistration(String email, String code) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/auth/register/verify");
        JSONObject body = new JSONObject();
        body.put("email", email == null ? "" : email.trim());
        body.put("code", code == null ? "" : code.trim());
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        read(c);
        return me();
    }

    /**
     * Leaves the current session alone and sends only the trimmed email; the raw JSON reply is
     * returned.
     */
    public static JSONObject startPasswordReset(String email) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/auth/password-reset/start");
        JSONObject body = new JSONObject();
        body.put("email", email == null ? "" : email.trim());
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(read(c));
    }

    /**
     * The email and code are trimmed, but the new password is sent untouched under the key
     * new_password.
     */
    public static JSONObject confirmPasswordReset(String email, String code, String password) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/auth/password-reset/confirm");
        JSONObject body = new JSONObject();
        body.put("email", email == null ? "" : email.trim());
        body.put("code", code == null ? "" : code.trim());
        body.put("new_password", password == null ? "" : password);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(read(c));
    }

    /**
     * enabled defaults to true for the card and for each vehicle while blocked defaults to false,
     * so a sparse payload reads as active and unblocked; non-object entries in vehicles are
     * skipped.
     */
    private static ProfileCard parseProfileCard(JSONObject json) {
        ProfileCard card = new ProfileCard();
        card.personId = json.optInt("person_id");
        card.objectId = json.optInt("object_id");
        card.objectName = json.optString("object_name", "");
        card.fullName = json.optString("full_name", "");
        card.address = json.optString("address", "");
        card.unit = json.optString("unit", "");
        card.phone = json.optString("phone", "");
        card.email = json.optString("email", "");
        card.linkStatus = json.optString("link_status", "");
        card.enabled = json.optBoolean("enabled", true);
        JSONArray vehicles = json.optJSONArray("vehicles");
        if (vehicles != null)
            for (int i = 0; i < vehicles.length(); i++) {
                JSONObject one = vehicles.optJSONObject(i);
                if (one == null) continue;
                ProfileVehicle vehicle = new ProfileVehicle();
                vehicle.id = one.optInt("id");
                vehicle.plate = one.optString("plate", "");
                vehicle.enabled = one.optBoolean("enabled", true);
                vehicle.blocked = one.optBoolean("blocked", false);
                vehicle.make = one.optString("make", "");
                vehicle.model = one.optString("model", "");
                vehicle.color = one.optString("color", "");
                card.vehicles.add(vehicle);
            }
        return card;
    }

    /**
     * Reads each section only if present: profiles and objects skip non-object entries, and the
     * request and invite fields keep their defaults without their objects, so a bare {} yields an
     * empty state with "" strings.
     */
    private static RegistrationState parseRegistrationState(JSONObject json) {
        RegistrationState state = new RegistrationState();
        state.email = json.optString("email", "");
        state.phone = json.optString("phone", "");
        state.status = json.optString("registration_status", "");
        state.emailVerified = json.optBoolean("email_verified", false);
        state.selfRegistered = json.optBoolean("self_registered", false);
        JSONArray profiles = json.optJSONArray("profiles");
        if (profiles != null)
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject one = profiles.optJSONObject(i);
                if (one != null) state.profiles.add(parseProfileCard(one));
            }
        JSONArray objects = json.optJSONArray("objects");
        if (objects != null)
            for (int i = 0; i < objects.length(); i++) {
                JSONObject one = objects.optJSONObject(i);
                if (one == null) continue;
                RegistrationObject object = new RegistrationObject();
                object.id = one.optInt("id");
                object.name = one.optString("name", "");
                object.address = one.optString("address", "");
                state.objects.add(object);
            }
        JSONObject request = json.optJSONObject("registration_request");
        if (request != null) {
            state.requestId = request.optInt("id");
            state.requestObjectId = request.optInt("object_id");
            state.requestStatus = request.optString("status", "");
            state.requestReason = request.optString("reason", "");
        }
        JSONObject invite = json.optJSONObject("invite");
        if (invite != null) {
            state.inviteCode = invite.optString("code", "");
            state.inviteOrganizationId = invite.optInt("organization_id");
            state.inviteOrganizationName = invite.optString("organization_name", "");
            state.inviteObjectId = invite.optInt("object_id");
            state.inviteObjectName = invite.optString("object_name", "");
            state.inviteObjectAddress = invite.optString("object_address", "");
            state.inviteStatus = invite.optString("status", "");
            state.inviteAddressUnitId = invite.optInt("address_unit_id", 0);
            state.inviteAddressDisplay = invite.optString("address_display", "");
            state.inviteAddressTemplateId = invite.optInt("address_template_id", 0);
            state.inviteAddressValue = invite.optString("address_value", "");
            state.inviteTransferId = invite.optInt("transfer_id", 0);
        }
        return state;
    }

    /**
     * Returns the registration progress of the signed-in account; the response goes through the
     * same parser as profileCard.
     */
    public static RegistrationState registrationState() throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/auth/registration/state");
        return parseRegistrationState(new JSONObject(read(c)));
    }

    /**
     * Uses the registration parser for the profile-card endpoint; keys this response lacks simply
     * keep their defaults.
     */
    public static RegistrationState profileCard() throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/user/profile-card");
        return parseRegistrationState(new JSONObject(read(c)));
    }

    /**
     * The number is passed through PhoneInput.canonical, so the server receives that method's
     * output rather than the raw text typed.
     */
    public static JSONObject submitRegistrationPhone(String phone) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/auth/registration/phone");
        JSONObject body = new JSONObject();
        body.put("phone", PhoneInput.canonical(phone));
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(read(c));
    }

    /**
     * Missing unit_kind becomes "unit" and missing input_label a fixed default label; non-object
     * entries are skipped and an absent templates array gives an empty list.
     */
    public static List<AddressTemplate> loadRegistrationAddressTemplates() throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/auth/address-templates");
        JSONArray arr = new JSONObject(read(c)).optJSONArray("templates");
        List<AddressTemplate> list = new ArrayList<>();
        if (arr != null)
            for (int i = 0; i < arr.length(); i++) {
                JSONObject one = arr.optJSONObject(i);
                if (one == null) continue;
                AddressTemplate item = new AddressTemplate();
                item.id = one.optInt("id");
                item.objectId = one.optInt("object_id");
                item.name = one.optString("name", "");
                item.prefix = one.optString("prefix", "");
                item.suffix = one.optString("suffix", "");
                item.unitKind = one.optString("unit_kind", "unit");
                item.inputLabel = one.optString("input_label", "Номер");
                item.valuePattern = one.optString("value_pattern", "");
                item.defaultVehicleLimit = one.optInt("default_vehicle_limit", 0);
                list.add(item);
            }
        return list;
    }

    /**
     * Sends the trimmed full name and address value with the chosen template id; the id is not
     * checked here, so 0 is sent as 0.
     */
    public static JSONObject submitRegistrationRequest(String fullName, int templateId, String value) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/auth/registration/request");
        JSONObject body = new JSONObject();
        body.put("full_name", fullName == null ? "" : fullName.trim());
        body.put("address_template_id", templateId);
        body.put("address_value", value == null ? "" : value.trim());
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(read(c));
    }

    /**
     * Builds one address unit with its members; shared by loadAddressUnits, setAddressMemberSlots
     * and acceptAddressTransfer, so all three return identically parsed units.
     */
    private static AddressUnit parseAddressUnit(JSONObject one) {
        AddressUnit unit = new AddressUnit();
        unit.id = one.optInt("id");
        unit.objectId = one.optInt("object_id");
        unit.templateId = one.optInt("template_id");
        unit.objectName = one.optString("object_name", "");
        unit.displayAddress = one.optString("display_address", "");
        unit.unitValue = one.optString("unit_value", "");
        unit.templateName = one.optString("template_name", "");
        unit.unitKind = one.optString("unit_kind", "");
        unit.effectiveVehicleLimit = one.optInt("effective_vehicle_limit", 0);
        unit.vehicleCount = one.optInt("vehicle_count", 0);
        JSONArray members = one.optJSONArray("members");
        if (members != null)
            for (int j = 0; j < members.length(); j++) {
                JSONObject item = members.optJSONObject(j);
                if (item == null) continue;
                AddressMember member = new AddressMember();
                member.userId = item.optInt("user_id");
                member.personId = item.optInt("person_id");
                member.role = item.optString("role", "");
                member.displayName = item.optString("display_name", "");
                member.email = item.optString("email", "");
                member.phone = item.optString("phone", "");
                member.vehicleCount = item.optInt("vehicle_count", 0);
                // isNull is true both for a missing key and for JSON null, so either yields null;
                // only a present value becomes an Integer.
                member.vehicleSlotLimit = item.isNull("vehicle_slot_limit") ? null : item.optInt("vehicle_slot_limit");
                unit.members.add(member);
            }
        return unit;
    }

    public static List<AddressUnit> loadAddressUnits() throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/user/address-units");
        JSONArray arr = new JSONObject(read(c)).optJSONArray("addresses");
        List<AddressUnit> list = new ArrayList<>();
        if (arr != null)
            for (int i = 0; i < arr.length(); i++) {
                JSONObject one = arr.optJSONObject(i);
                if (one != null)
                    list.add(parseAddressUnit(one));
            }
        return list;
    }

    /**
     * The updated unit comes from the response's "address" object; a reply without it throws
     * JSONException even though the change may have been applied.
     */
    public static AddressUnit setAddressMemberSlots(int unitId, int userId, Integer slots) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/user/address-units/" + unitId + "/slots");
        JSONObject body = new JSONObject();
        body.put("user_id", userId);
        // JSONObject.NULL is needed because put with a plain null would remove the key instead,
        // and the request would then carry no "slots" at all.
        body.put("slots", slots == null ? JSONObject.NULL : slots);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject json = new JSONObject(read(c));
        return parseAddressUnit(json.getJSONObject("address"));
    }

    /**
     * A target of 0 or less leaves out to_user_id, so the body is {}; the raw JSON reply is
     * returned to the caller.
     */
    public static JSONObject startAddressTransfer(int unitId, int targetUserId) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/user/address-units/" + unitId + "/transfer");
        JSONObject body = new JSONObject();
        if (targetUserId > 0) body.put("to_user_id", targetUserId);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(read(c));
    }

    /**
     * The transfer code is trimmed and upper-cased before sending; the unit the account now holds
     * is parsed from "address".
     */
    public static AddressUnit acceptAddressTransfer(String code) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/user/address-transfers/accept");
        JSONObject body = new JSONObject();
        body.put("code", code == null ? "" : code.trim().toUpperCase());
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return parseAddressUnit(new JSONObject(read(c)).getJSONObject("address"));
    }

    /**
     * An absent requests array gives an empty list and non-object entries are skipped; missing ids
     * become 0 and missing strings "".
     */
    public static List<RegistrationAdminRequest> loadRegistrationRequests() throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/admin/registration-requests");
        JSONArray arr = new JSONObject(read(c)).optJSONArray("requests");
        List<RegistrationAdminRequest> list = new ArrayList<>();
        if (arr == null) return list;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject one = arr.optJSONObject(i);
            if (one == null) continue;
            RegistrationAdminRequest item = new RegistrationAdminRequest();
            item.id = one.optInt("id");
            item.userId = one.optInt("user_id");
            item.objectId = one.optInt("object_id");
            item.email = one.optString("email", "");
            item.phone = one.optString("phone", "");
            item.fullName = one.optString("full_name", "");
            item.objectName = one.optString("object_name", "");
            item.objectAddress = one.optString("object_address", "");
            item.registrationAddress = one.optString("registration_address", "");
            item.addressUnitId = one.optInt("address_unit_id", 0);
            item.addressDuplicate = one.optBoolean("address_duplicate", false);
            JSONArray residents = one.optJSONArray("existing_residents");
            item.existingResidentCount = residents == null ? 0 : residents.length();
            item.status = one.optString("status", "");
            item.requestedAt = one.optString("requested_at", "");
            list.add(item);
        }
        return list;
    }

    /**
     * The decision string is sent as given; person_id is included only for a positive id, and a
     * null reason becomes "". The body of a successful reply is ignored, so read only matters for
     * raising errors.
     */
    public static void decideRegistrationRequest(int id, String decision, int personId, String reason) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/admin/registration-requests/" + id + "/decision");
        JSONObject body = new JSONObject();
        body.put("decision", decision);
        if (personId > 0) body.put("person_id", personId);
        body.put("reason", reason == null ? "" : reason);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        read(c);
    }

    /**
     * kind is sent unchecked, value trimmed, and person_id only for a positive id; the raw reply
     * is returned so the caller can pick up the request id used by verifyEmailChange.
     */
    public static JSONObject startIdentityChange(String kind, String value, int personId) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/user/identity-change/start");
        JSONObject body = new JSONObject();
        body.put("kind", kind);
        body.put("value", value == null ? "" : value.trim());
        if (personId > 0) body.put("person_id", personId);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(read(c));
    }

    /**
     * Pairs the request id from startIdentityChange with the trimmed code.
     */
    public static JSONObject verifyEmailChange(int requestId, String code) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/user/identity-change/verify-email");
        JSONObject body = new JSONObject();
        body.put("request_id", requestId);
        body.put("code", code == null ? "" : code.trim());
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(read(c));
    }

    /**
     * Same tolerant parsing as loadRegistrationRequests: an absent array gives an empty list and
     * non-object entries are skipped.
     */
    public static List<IdentityChangeAdminRequest> loadIdentityChangeRequests() throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/admin/identity-change-requests");
        JSONArray arr = new JSONObject(read(c)).optJSONArray("requests");
        List<IdentityChangeAdminRequest> list = new ArrayList<>();
        if (arr == null) return list;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject one = arr.optJSONObject(i);
            if (one == null) continue;
            IdentityChangeAdminRequest item = new IdentityChangeAdminRequest();
            item.id = one.optInt("id");
            item.userId = one.optInt("user_id");
            item.personId = one.optInt("person_id");
            item.objectId = one.optInt("object_id");
            item.email = one.optString("email", "");
            item.displayName = one.optString("display_name", "");
            item.fullName = one.optString("full_name", "");
            item.objectName = one.optString("object_name", "");
            item.newValue = one.optString("new_value", "");
            item.kind = one.optString("kind", "");
            item.status = one.optString("status", "");
            item.requestedAt = one.optString("requested_at", "");
            list.add(item);
        }
        return list;
    }

    /**
     * Unlike decideRegistrationRequest there is no person id; a null reason is sent as "".
     */
    public static void decideIdentityChange(int id, String decision, String reason) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/admin/identity-change-requests/" + id + "/decision");
        JSONObject body = new JSONObject();
        body.put("decision", decision);
        body.put("reason", reason == null ? "" : reason);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        read(c);
    }

    /**
     * The query asks for at most 300 events; there is no paging here.
     */
    public static List<RegistrationAuditEvent> loadRegistrationAudit() throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/admin/registration-audit?limit=300");
        JSONArray arr = new JSONObject(read(c)).optJSONArray("events");
        List<RegistrationAuditEvent> list = new ArrayList<>();
        if (arr == null) return list;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject one = arr.optJSONObject(i);
            if (one == null) continue;
            RegistrationAuditEvent item = new RegistrationAuditEvent();
            item.id = one.optInt("id");
            item.actorUserId = one.optInt("actor_user_id");
            item.targetUserId = one.optInt("target_user_id");
            item.objectId = one.optInt("object_id");
            item.personId = one.optInt("person_id");
            item.requestId = one.optInt("request_id");
            item.event = one.optString("event", "");
            item.actorUsername = one.optString("actor_username", "");
            item.targetUsername = one.optString("target_username", "");
            item.targetName = one.optString("target_name", "");
            item.objectName = one.optString("object_name", "");
            item.createdAt = one.optString("created_at", "");
            JSONObject details = one.optJSONObject("details");
            // details is kept as compact JSON text; a value that is not an object, such as a
            // string or array, gives "" because optJSONObject returns null for it.
            item.details = details == null ? "" : details.toString();
            list.add(item);
        }
        return list;
    }

    /**
     * Any failure of the logout request, including an ApiException for an already expired session,
     * is swallowed, and clearSession runs in every case, so the local cookie is always dropped.
     */
    public static void logout() {
        try {
            HttpURLConnection c = connection("POST", "/operator-api/v1/auth/logout");
            c.getOutputStream().write(new byte[0]);
            read(c);
        } catch (Throwable ignored) {}
        clearSession();
    }

    /**
     * getString and getInt throw JSONException when the "sip" object or any of its four fields is
     * missing.
     */
    public static SipConfig operatorConfig() throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/operator-config");
        JSONObject json = new JSONObject(read(c));
        JSONObject sip = json.getJSONObject("sip");
        SipConfig out = new SipConfig();
        out.host = sip.getString("host");
        out.port = sip.getInt("port");
        out.user = sip.getString("user");
        out.password = sip.getString("password");
        return out;
    }

    /**
     * Shared by loadUsers and loadVehicleList, so both read limits the same way.
     */
    private static VehicleLimitInfo parseVehicleLimit(JSONObject one) {
        VehicleLimitInfo limit = new VehicleLimitInfo();
        limit.organizationId = one.optInt("organization_id");
        limit.organizationName = one.optString("organization_name", "");
        limit.defaultLimit = one.optInt("default_limit", 0);
        limit.effectiveLimit = one.optInt("effective_limit", 0);
        limit.vehicleCount = one.optInt("vehicle_count", 0);
        // Example: {"remaining":null} or a missing key gives -1, {"remaining":3} gives 3; the -1
        // lets callers tell a null from zero left.
        limit.remaining = one.isNull("remaining") ? -1 : one.optInt("remaining", -1);
        // has() is true for an explicit null, so the isNull test is what makes {"override":null}
        // count as no override.
        limit.hasOverride = one.has("override") && !one.isNull("override");
        limit.override = limit.hasOverride ? one.optInt("override", 0) : 0;
        return limit;
    }

    /**
     * Shared by loadUsers and loadGuestPassList; counts default to 0 and the restriction fields
     * change only when a restriction object is present.
     */
    private static GuestLimitInfo parseGuestLimit(JSONObject one) {
        GuestLimitInfo limit = new GuestLimitInfo();
        limit.organizationId = one.optInt("organization_id");
        limit.organizationName = one.optString("organization_name", "");
        limit.defaultLimit = one.optInt("default_limit", 0);
        limit.effectiveLimit = one.optInt("effective_limit", 0);
        limit.activeGuestNumbers = one.optInt("active_guest_numbers", 0);
        limit.remaining = one.isNull("remaining") ? -1 : one.optInt("remaining", -1);
        limit.hasOverride = one.has("override") && !one.isNull("override");
        limit.override = limit.hasOverride ? one.optInt("override", 0) : 0;
        limit.maxPassUses = one.optInt("max_pass_uses", 0);
        // Missing max_duration_minutes defaults to 7 * 24 * 60 = 10080 minutes, one week.
        limit.maxDurationMinutes = one.optInt("max_duration_minutes", 7 * 24 * 60);
        JSONObject restriction = one.optJSONObject("restriction");
        if (restriction != null) {
            // The server's "blocked" flag is stored as restricted; mode falls back to "none" and
            // the end time to 0.
            limit.restricted = restriction.optBoolean("blocked", false);
            limit.restrictionMode = restriction.optString("mode", "none");
            limit.restrictedUntilTs = restriction.optLong("until_ts", 0);
            limit.restrictionReason = restriction.optString("reason", "");
        }
        return limit;
    }

    /**
     * Unlike most list loaders here, entries are read with getJSONObject, so a single non-object
     * entry in users aborts the whole load with JSONException.
     */
    public static List<AdminUser> loadUsers() throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/admin/users");
        JSONObject json = new JSONObject(read(c));
        JSONArray arr = json.optJSONArray("users");
        List<AdminUser> out = new ArrayList<>();
        if (arr == null)
            return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject one = arr.getJSONObject(i);
            AdminUser u = new AdminUser();
            u.id = one.optInt("id");
            u.username = one.optString("username", "");
            u.displayName = one.optString("display_name", "");
            u.role = one.optString("role", "user");
            // accessRole falls back to the role already parsed, so both are the same when the
            // server omits access_role.
            u.accessRole = one.optString("access_role", u.role);
            u.enabled = one.optBoolean("enabled", true);
            u.sipExtension = one.optString("sip_extension", "");
            u.acceptFallbackCalls = one.optBoolean("accept_fallback_calls", false);
            u.email = one.optString("email", "");
            u.phone = one.optString("phone", "");
            u.registrationStatus = one.optString("registration_status", "");
            u.emailVerified = one.optBoolean("email_verified", false);
            u.selfRegistered = one.optBoolean("self_registered", false);
            JSONArray points = one.optJSONArray("point_ids");
            if (points != null)
                for (int j = 0; j < points.length(); j++)
                    u.pointIds.add(points.optInt(j));
            JSONArray objects = one.optJSONArray("object_ids");
            if (objects != null)
                for (int j = 0; j < objects.length(); j++)
                    u.objectIds.add(objects.optInt(j));
            JSONArray orgs = one.optJSONArray("organization_ids");
            if (orgs != null)
                for (int j = 0; j < orgs.length(); j++)
                    u.organizationIds.add(orgs.optInt(j));
            JSONArray limits = one.optJSONArray("vehicle_limits");
            if (limits != null)
                for (int j = 0; j < limits.length(); j++) {
                    JSONObject l = limits.optJSONObject(j);
                    if (l != null) u.vehicleLimits.add(parseVehicleLimit(l));
                }
            JSONArray guestLimits = one.optJSONArray("guest_limits");
            if (guestLimits != null)
                for (int j = 0; j < guestLimits.length(); j++) {
                    JSONObject l = guestLimits.optJSONObject(j);
                    if (l != null) u.guestLimits.add(parseGuestLimit(l));
                }
            JSONArray courierUnits = one.optJSONArray("courier_units");
            if (courierUnits != null)
                for (int j = 0; j < courierUnits.length(); j++) {
                    JSONObject unit = courierUnits.optJSONObject(j);
                    if (unit == null) continue;
                    CourierUnit item = new CourierUnit();
                    item.id = unit.optInt("id");
                    item.objectId = unit.optInt("object_id");
                    item.objectName = unit.optString("object_name", "");
                    item.unitKind = unit.optString("unit_kind", "");
                    item.unitKindLabel = unit.optString("unit_kind_label", "");
                    item.unitNumber = unit.optString("unit_number", "");
                    u.courierUnits.add(item);
                }
            JSONArray perms = one.optJSONArray("permissions");
            if (perms != null)
                for (int j = 0; j < perms.length(); j++)
                    u.permissions.add(perms.optString(j));
            // Each key of permission_overrides becomes a map entry; values that cannot be read as
            // a boolean become false.
            JSONObject ov = one.optJSONObject("permission_overrides");
            if (ov != null) {
                Iterator<String> it = ov.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    u.permissionOverrides.put(k, ov.optBoolean(k));
                }
            }
            out.add(u);
        }
        return out;
    }

    /**
     * Delegates with null object ids, which the full overload sends as an empty array.
     */
    public static int createUser(String username, String password, String display, String role, List<Integer> pointIds, List<Integer> organizationIds) throws Exception {
        return createUser(username, password, display, role, pointIds, null, organizationIds);
    }

    /**
     * Each id list is always sent as an array, empty when null, with null elements dropped; the
     * role goes under access_role. A reply without user_id makes getInt throw JSONException.
     */
    public static int createUser(String username, String password, String display, String role, List<Integer> pointIds, List<Integer> objectIds, List<Integer> organizationIds) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/admin/users");
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", password);
        body.put("display_name", display);
        body.put("access_role", role);
        JSONArray points = new JSONArray();
        if (pointIds != null)
            for (Integer id : pointIds)
                if (id != null) points.put(id);
        body.put("point_ids", points);
        JSONArray objects = new JSONArray();
        if (objectIds != null)
            for (Integer id : objectIds)
                if (id != null) objects.put(id);
        body.put("object_ids", objects);
        JSONArray organizations = new JSONArray();
        if (organizationIds != null)
            for (Integer id : organizationIds)
                if (id != null) organizations.put(id);
        body.put("organization_ids", organizations);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject json = new JSONObject(read(c));
        return json.getInt("user_id");
    }

    /**
     * Sends empty maps for vehicle and guest limit overrides by passing null to the full overload.
     */
    public static void updateUser(AdminUser user, String password,
                                  Map<String, Boolean> permissionOverrides) throws Exception {
        updateUser(user, password, permissionOverrides, null, null);
    }

    /**
     * Sends an empty guest_limit_overrides object by passing null.
     */
    public static void updateUser(AdminUser user, String password,
                                  Map<String, Boolean> permissionOverrides,
                                  Map<Integer, String> vehicleLimitOverrides) throws Exception {
        updateUser(user, password, permissionOverrides, vehicleLimitOverrides, null);
    }

    /**
     * Sends a full body built from the AdminUser: every list and override object is present, empty
     * when the argument is null. The password key is added only when non-empty, so a blank
     * password sends no password field.
     */
    public static void updateUser(AdminUser user, String password,
                                  Map<String, Boolean> permissionOverrides,
                                  Map<Integer, String> vehicleLimitOverrides,
                                  Map<Integer, String> guestLimitOverrides) throws Exception {
        HttpURLConnection c = connection("PUT", "/operator-api/v1/admin/users/" + user.id);
        JSONObject body = new JSONObject();
        body.put("display_name", user.displayName == null ? "" : user.displayName);
        body.put("role", user.role);
        // A null accessRole falls back to role, the same default loadUsers applies.
        body.put("access_role", user.accessRole == null ? user.role : user.accessRole);
        body.put("enabled", user.enabled);
        body.put("accept_fallback_calls", user.acceptFallbackCalls);
        JSONArray points = new JSONArray();
        for (Integer id : user.pointIds)
            if (id != null) points.put(id);
        body.put("point_ids", points);
        JSONArray objects = new JSONArray();
        for (Integer id : user.objectIds)
            if (id != null) objects.put(id);
        body.put("object_ids", objects);
        JSONArray organizations = new JSONArray();
        for (Integer id : user.organizationIds)
            if (id != null) organizations.put(id);
        body.put("organization_ids", organizations);
        JSONObject overrides = new JSONObject();
        if (permissionOverrides != null)
            for (Map.Entry<String, Boolean> entry : permissionOverrides.entrySet())
                overrides.put(entry.getKey(), Boolean.TRUE.equals(entry.getValue()));
        body.put("permission_overrides", overrides);
        JSONObject limitOverrides = new JSONObject();
        if (vehicleLimitOverrides != null)
            for (Map.Entry<Integer, String> limit : vehicleLimitOverrides.entrySet())
                limitOverrides.put(String.valueOf(limit.getKey()), limit.getValue() == null ? "" : limit.getValue());
        body.put("vehicle_limit_overrides", limitOverrides);
        JSONObject guestOverrides = new JSONObject();
        if (guestLimitOverrides != null)
            for (Map.Entry<Integer, String> limit : guestLimitOverrides.entrySet())
                guestOverrides.put(String.valueOf(limit.getKey()), limit.getValue() == null ? "" : limit.getValue());
        body.put("guest_limit_overrides", guestOverrides);
        JSONArray courierUnits = new JSONArray();
        // Only object_id, unit_kind and unit_number are sent per unit; id and labels are not
        // included.
        for (CourierUnit item : user.courierUnits) {
            JSONObject one = new JSONObject();
            one.put("object_id", item.objectId);
            one.put("unit_kind", item.unitKind);
            one.put("unit_number", item.unitNumber);
            courierUnits.put(one);
        }
        body.put("courier_units", courierUnits);
        if (password != null && !password.isEmpty()) body.put("password", password);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        read(c);
    }

    /**
     * Returns both the vehicles and the per-organization limits from one request; a missing array
     * leaves its list empty.
     */
    public static VehicleListResult loadVehicleList() throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/user/vehicles");
        JSONObject json = new JSONObject(read(c));
        VehicleListResult result = new VehicleListResult();
        JSONArray arr = json.optJSONArray("vehicles");
        if (arr != null)
            for (int i = 0; i < arr.length(); i++) {
                // getJSONObject here means one non-object entry in vehicles aborts the load.
                JSONObject one = arr.getJSONObject(i);
                VehicleInfo v = new VehicleInfo();
                v.id = one.optInt("id");
                v.objectId = one.optInt("object_id");
                v.plate = one.optString("plate", "");
                v.label = one.optString("label", "");
                v.objectName = one.optString("object_name", "");
                // A missing enabled value counts as enabled; the number 0 reads as disabled.
                v.enabled = one.optInt("enabled", 1) == 1;
                // Accepts either the number 1 or boolean true, so has_photo works in both
                // encodings.
                v.hasPhoto = one.optInt("has_photo", 0) == 1 || one.optBoolean("has_photo", false);
                result.vehicles.add(v);
            }
        JSONArray limits = json.optJSONArray("limits");
        if (limits != null)
            for (int i = 0; i < limits.length(); i++) {
                JSONObject one = limits.optJSONObject(i);
                if (one != null) result.limits.add(parseVehicleLimit(one));
            }
        return result;
    }

    /**
     * Discards the limits half of loadVehicleList; it still costs the same request.
     */
    public static List<VehicleInfo> loadVehicles() throws Exception {
        return loadVehicleList().vehicles;
    }

    /**
     * Writes a vehicle directly, unlike requestVehicleAdd; the plate is sent untrimmed and a null
     * label becomes "".
     */
    public static void saveVehicle(int objectId, String plate, String label) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/user/vehicles");
        JSONObject body = new JSONObject();
        body.put("object_id", objectId);
        body.put("plate", plate);
        body.put("label", label == null ? "" : label);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        read(c);
    }

    /**
     * DELETE with an empty body; the vehicle id goes in the path only.
     */
    public static void deleteVehicle(int id) throws Exception {
        HttpURLConnection c = connection("DELETE", "/operator-api/v1/user/vehicles/" + id);
        c.getOutputStream().write(new byte[0]);
        read(c);
    }

    /**
     * An empty photo string means no photo_base64 key is sent.
     */
    public static VehicleRequestResult requestVehicleAdd(int objectId, String plate, String label) throws Exception {
        return requestVehicleAdd(objectId, plate, label, "");
    }

    /**
     * The plate format is always sent as "ru_private"; photo_base64 is included only when
     * non-empty. The status and approval flag come back in the result.
     */
    public static VehicleRequestResult requestVehicleAdd(int objectId, String plate,
                                                         String label, String photoBase64) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/user/vehicle-requests");
        JSONObject body = new JSONObject();
        body.put("action", "add");
        body.put("object_id", objectId);
        body.put("plate", plate);
        body.put("plate_format", "ru_private");
        body.put("label", label == null ? "" : label);
        if (photoBase64 != null && !photoBase64.isEmpty())
            body.put("photo_base64", photoBase64);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject json = new JSONObject(read(c));
        VehicleRequestResult result = new VehicleRequestResult();
        result.requestId = json.optInt("request_id");
        result.status = json.optString("status", "");
        result.requiresApproval = json.optBoolean("requires_approval", false);
        return result;
    }

    /**
     * Bypasses read, so it accepts only 2xx, does not update the cookie, and reports errors as
     * IllegalStateException("HTTP 401") and the like rather than ApiException. "?thumb=1" asks for
     * the small variant.
     */
    public static byte[] userVehiclePhoto(int vehicleId, boolean thumb) throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/user/vehicles/" + vehicleId + "/photo" + (thumb ? "?thumb=1" : ""));
        // Overrides the JSON Accept header set by connection, since this endpoint returns JPEG
        // bytes.
        c.setRequestProperty("Accept", "image/jpeg");
        int code = c.getResponseCode();
        if (code < 200 || code >= 300) {
            // Disconnects before throwing, because the finally block below only covers the read
            // path.
            c.disconnect();
            throw new IllegalStateException("HTTP " + code);
        }
        try (InputStream in = c.getInputStream();
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            byte[] buf = new byte[16384];
            int total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                // Example: with 16 KiB chunks the check fires on the chunk that takes the total
                // past 5,242,880 bytes (5 MiB), before it is written, so the buffer never holds
                // more than the cap.
                if (total > 5_242_880) throw new IllegalStateException("image too large");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Requests deletion by object and vehicle id only; the plate is not sent, though plate_format
     * is.
     */
    public static VehicleRequestResult requestVehicleDelete(VehicleInfo vehicle) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/user/vehicle-requests");
        JSONObject body = new JSONObject();
        body.put("action", "delete");
        body.put("object_id", vehicle.objectId);
        body.put("vehicle_id", vehicle.id);
        body.put("plate_format", "ru_private");
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject json = new JSONObject(read(c));
        VehicleRequestResult result = new VehicleRequestResult();
        result.requestId = json.optInt("request_id");
        result.status = json.optString("status", "");
        result.requiresApproval = json.optBoolean("requires_approval", false);
        return result;
    }

    /**
     * Returns passes and guest limits from one request; a missing passes or limits array leaves
     * that list empty.
     */
    public static GuestPassListResult loadGuestPassList() throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/user/guest-passes");
        JSONObject json = new JSONObject(read(c));
        GuestPassListResult result = new GuestPassListResult();
        JSONArray arr = json.optJSONArray("passes");
        if (arr != null)
            for (int i = 0; i < arr.length(); i++) {
                JSONObject one = arr.getJSONObject(i);
                GuestPassInfo p = new GuestPassInfo();
                p.id = one.optInt("id");
                // A missing name becomes a fixed placeholder for a guest.
                p.name = one.optString("name", "Гость");
                p.plates = one.optString("plates", "");
                p.state = one.optString("state", "");
                p.pointCount = one.optInt("point_count");
                p.validFromTs = one.optLong("valid_from_ts");
                p.validUntilTs = one.optLong("valid_until_ts");
                p.validFromText = one.optString("valid_from_text", "");
                p.validUntilText = one.optString("valid_until_text", "");
                p.timeZone = one.optString("time_zone", "");
                p.timeScope = one.optString("time_scope", "");
                // allow_manual_open is read as the integer 1 here, while loadGuestPassView reads
                // the same key as a boolean.
                p.allowManualOpen = one.optInt("allow_manual_open", 0) == 1;
                p.maxUses = one.optInt("max_uses", 0);
                p.usedCount = one.optInt("used_count", 0);
                result.passes.add(p);
            }
        JSONArray limits = json.optJSONArray("limits");
        if (limits != null)
            for (int i = 0; i < limits.length(); i++) {
                JSONObject one = limits.optJSONObject(i);
                if (one != null) result.limits.add(parseGuestLimit(one));
            }
        return result;
    }

    /**
     * Discards the limits half of loadGuestPassList.
     */
    public static List<GuestPassInfo> loadGuestPasses() throws Exception {
        return loadGuestPassList().passes;
    }

    /**
     * maxUses 0 is passed on unchanged to the full overload.
     */
    public static GuestCreateResult createGuestPass(String name, String plate, int minutes, List<Integer> pointIds, boolean allowManualOpen) throws Exception {
        return createGuestPass(name, plate, minutes, pointIds, allowManualOpen, 0);
    }

    /**
     * pointIds must not be null, since it is iterated directly. A null name becomes the
     * placeholder but an empty name is sent as is. The plate is trimmed and sent as a one-element
     * array, or an empty array when blank.
     */
    public static GuestCreateResult createGuestPass(String name, String plate, int minutes, List<Integer> pointIds, boolean allowManualOpen, int maxUses) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/user/guest-passes");
        JSONObject body = new JSONObject();
        body.put("name", name == null ? "Гость" : name);
        body.put("duration_minutes", minutes);
        body.put("allow_manual_open", allowManualOpen);
        // Negative maxUses is clamped, e.g. -3 is sent as 0.
        body.put("max_uses", Math.max(0, maxUses));
        JSONArray ids = new JSONArray();
        for (Integer id : pointIds)
            if (id != null) ids.put(id);
        body.put("point_ids", ids);
        JSONArray plates = new JSONArray();
        if (plate != null && !plate.trim().isEmpty()) plates.put(plate.trim());
        body.put("plates", plates);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject json = new JSONObject(read(c));
        GuestCreateResult result = new GuestCreateResult();
        result.passId = json.optInt("pass_id");
        result.code = json.optString("code", "");
        result.validUntilTs = json.optLong("valid_until_ts");
        result.validUntilText = json.optString("valid_until_text", "");
        result.timeZone = json.optString("time_zone", "");
        result.maxUses = json.optInt("max_uses", 0);
        return result;
    }

    /**
     * Empty-body POST; the pass id goes only in the path.
     */
    public static void revokeGuestPass(int id) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/user/guest-passes/" + id + "/revoke");
        c.getOutputStream().write(new byte[0]);
        read(c);
    }

    /**
     * Units and requests come from one call; non-object entries are skipped in both lists and
     * missing arrays give empty lists.
     */
    public static CourierData loadCourierData() throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/user/courier");
        JSONObject json = new JSONObject(read(c));
        CourierData data = new CourierData();
        JSONArray units = json.optJSONArray("units");
        if (units != null)
            for (int i = 0; i < units.length(); i++) {
                JSONObject one = units.optJSONObject(i);
                if (one == null) continue;
                CourierUnit unit = new CourierUnit();
                unit.id = one.optInt("id");
                unit.objectId = one.optInt("object_id");
                unit.objectName = one.optString("object_name", "");
                unit.unitKind = one.optString("unit_kind", "");
                unit.unitKindLabel = one.optString("unit_kind_label", "");
                unit.unitNumber = one.optString("unit_number", "");
                unit.timeZone = one.optString("time_zone", "");
                data.units.add(unit);
            }
        JSONArray requests = json.optJSONArray("requests");
        if (requests != null)
            for (int i = 0; i < requests.length(); i++) {
                JSONObject one = requests.optJSONObject(i);
                if (one == null) continue;
                CourierRequest request = new CourierRequest();
                request.id = one.optInt("id");
                request.objectId = one.optInt("object_id");
                request.objectName = one.optString("object_name", "");
                request.unitKind = one.optString("unit_kind", "");
                request.unitKindLabel = one.optString("unit_kind_label", "");
                request.unitNumber = one.optString("unit_number", "");
                request.validFromTs = one.optLong("valid_from_ts");
                request.validUntilTs = one.optLong("valid_until_ts");
                request.eligibleAfterTs = one.optLong("eligible_after_ts");
                request.validFromText = one.optString("valid_from_text", "");
                request.validUntilText = one.optString("valid_until_text", "");
                request.eligibleAfterText = one.optString("eligible_after_text", "");
                request.timeZone = one.optString("time_zone", "");
                request.state = one.optString("state", "");
                request.usedPlate = one.optString("used_plate", "");
                request.usedAt = one.optString("used_at", "");
                request.blockedReason = one.optString("blocked_reason", "");
                JSONArray pointIds = one.optJSONArray("point_ids");
                if (pointIds != null)
                    for (int j = 0; j < pointIds.length(); j++)
                        request.pointIds.add(pointIds.optInt(j));
                data.requests.add(request);
            }
        return data;
    }

    /**
     * Returns unit_id, or 0 when the reply lacks it; kind and number are sent untrimmed.
     */
    public static int saveCourierUnit(int objectId, String unitKind, String unitNumber) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/user/courier/unit");
        JSONObject body = new JSONObject();
        body.put("object_id", objectId);
        body.put("unit_kind", unitKind);
        body.put("unit_number", unitNumber);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject json = new JSONObject(read(c));
        return json.optInt("unit_id");
    }

    /**
     * The timestamps are passed through unchanged and pointIds must not be null. The result is
     * read from the reply's "request" object, so a reply without it throws JSONException.
     */
    public static CourierCreateResult createCourierRequest(int unitId, long validFromTs, long validUntilTs, List<Integer> pointIds) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/user/courier/requests");
        JSONObject body = new JSONObject();
        body.put("unit_id", unitId);
        body.put("valid_from_ts", validFromTs);
        body.put("valid_until_ts", validUntilTs);
        JSONArray ids = new JSONArray();
        for (Integer id : pointIds)
            if (id != null) ids.put(id);
        body.put("point_ids", ids);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject json = new JSONObject(read(c)).getJSONObject("request");
        CourierCreateResult result = new CourierCreateResult();
        result.id = json.optInt("id");
        result.validFromTs = json.optLong("valid_from_ts");
        result.validUntilTs = json.optLong("valid_until_ts");
        result.eligibleAfterTs = json.optLong("eligible_after_ts");
        result.validFromText = json.optString("valid_from_text", "");
        result.validUntilText = json.optString("valid_until_text", "");
        result.eligibleAfterText = json.optString("eligible_after_text", "");
        result.timeZone = json.optString("time_zone", "");
        JSONArray points = json.optJSONArray("point_ids");
        if (points != null)
            for (int i = 0; i < points.length(); i++)
                result.pointIds.add(points.optInt(i));
        return result;
    }

    /**
     * Empty-body POST revoking one courier request by id.
     */
    public static void revokeCourierRequest(int id) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/user/courier/requests/" + id + "/revoke");
        c.getOutputStream().write(new byte[0]);
        read(c);
    }

    /**
     * resultLabel falls back to the decision text; special is true only for the integer 1 in
     * has_special.
     */
    public static List<UserEventInfo> loadUserEvents() throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/user/events");
        JSONObject json = new JSONObject(read(c));
        JSONArray arr = json.optJSONArray("events");
        List<UserEventInfo> out = new ArrayList<>();
        if (arr == null)
            return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject one = arr.getJSONObject(i);
            UserEventInfo e = new UserEventInfo();
            e.id = one.optInt("id");
            e.plate = one.optString("plate", "");
            e.decision = one.optString("decision", "");
            e.resultLabel = one.optString("result_label", e.decision);
            e.direction = one.optString("direction", "");
            e.createdAt = one.optString("created_at", "");
            e.timeZone = one.optString("time_zone", "");
            e.objectName = one.optString("object_name", "");
            e.pointName = one.optString("point_name", "");
            e.camera = one.optString("camera", "");
            e.special = one.optInt("has_special", 0) == 1;
            e.hasPhoto = one.optBoolean("has_photo", false);
            out.add(e);
        }
        return out;
    }

    /**
     * Reads the pass of the current session from its "pass" object; a missing object throws
     * JSONException, and a missing remaining gives -1.
     */
    public static GuestPassView loadGuestPassView() throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/guest/pass");
        JSONObject json = new JSONObject(read(c)).getJSONObject("pass");
        GuestPassView p = new GuestPassView();
        p.id = json.optInt("id");
        p.name = json.optString("name", "Гость");
        p.validFromTs = json.optLong("valid_from_ts");
        p.validUntilTs = json.optLong("valid_until_ts");
        p.validFromText = json.optString("valid_from_text", "");
        p.validUntilText = json.optString("valid_until_text", "");
        p.timeZone = json.optString("time_zone", "");
        p.allowManualOpen = json.optBoolean("allow_manual_open", false);
        p.maxUses = json.optInt("max_uses", 0);
        p.usedCount = json.optInt("used_count", 0);
        p.remaining = json.isNull("remaining") ? -1 : json.optInt("remaining", -1);
        JSONArray plates = json.optJSONArray("plates");
        if (plates != null)
            for (int i = 0; i < plates.length(); i++)
                p.plates.add(plates.optString(i));
        JSONArray points = json.optJSONArray("points");
        if (points != null)
            for (int i = 0; i < points.length(); i++) {
                // Point entries must be objects; getJSONObject throws otherwise.
                JSONObject one = points.getJSONObject(i);
                PointInfo point = new PointInfo();
                point.id = one.optInt("id");
                point.name = one.optString("name", "Точка");
                // The object's name is stored in siteId here; loadCatalog stores the real site_id
                // there instead.
                point.siteId = one.optString("object_name", "");
                p.points.add(point);
            }
        return p;
    }

    /**
     * Same 2xx-only fetch as userVehiclePhoto, capped at 256 KiB (262,144 bytes).
     */
    public static byte[] userEventThumb(int id) throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/user/events/" + id + "/thumb");
        c.setRequestProperty("Accept", "image/jpeg");
        int code = c.getResponseCode();
        if (code < 200 || code >= 300) {
            c.disconnect();
            throw new IllegalStateException("HTTP " + code);
        }
        try (InputStream in = c.getInputStream();
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > 256 * 1024)
                    throw new IllegalStateException("thumb too large");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Full-size event image, capped at 8 MiB (8,388,608 bytes), read in 32 KiB chunks.
     */
    public static byte[] userEventImage(int id) throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/user/events/" + id + "/image");
        c.setRequestProperty("Accept", "image/jpeg");
        int code = c.getResponseCode();
        if (code < 200 || code >= 300) {
            c.disconnect();
            throw new IllegalStateException("HTTP " + code);
        }
        try (InputStream in = c.getInputStream();
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            byte[] buf = new byte[32768];
            int total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > 8 * 1024 * 1024)
                    throw new IllegalStateException("image too large");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Negative afterId is sent as after=0; the list keeps the server's order.
     */
    public static List<AppNotification> loadNotifications(int afterId) throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/notifications?after=" + Math.max(0, afterId));
        JSONObject json = new JSONObject(read(c));
        JSONArray arr = json.optJSONArray("notifications");
        List<AppNotification> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject one = arr.getJSONObject(i);
            AppNotification n = new AppNotification();
            n.id = one.optInt("id");
            n.kind = one.optString("kind", "");
            n.title = one.optString("title", "");
            n.body = one.optString("body", "");
            n.imageEventId = one.optInt("image_event_id", 0);
            n.passageId = one.optInt("passage_id", 0);
            n.objectId = one.optInt("object_id", 0);
            n.createdAt = one.optString("created_at", "");
            n.timeZone = one.optString("time_zone", "");
            n.read = one.optBoolean("read", false);
            out.add(n);
        }
        return out;
    }

    /**
     * Same parsing as loadNotifications but asks with latest=1 instead of an id.
     */
    public static List<AppNotification> loadLatestNotifications() throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/notifications?latest=1");
        JSONObject json = new JSONObject(read(c));
        JSONArray arr = json.optJSONArray("notifications");
        List<AppNotification> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject one = arr.getJSONObject(i);
            AppNotification n = new AppNotification();
            n.id = one.optInt("id");
            n.kind = one.optString("kind", "");
            n.title = one.optString("title", "");
            n.body = one.optString("body", "");
            n.imageEventId = one.optInt("image_event_id", 0);
            n.passageId = one.optInt("passage_id", 0);
            n.objectId = one.optInt("object_id", 0);
            n.createdAt = one.optString("created_at", "");
            n.timeZone = one.optString("time_zone", "");
            n.read = one.optBoolean("read", false);
            out.add(n);
        }
        return out;
    }

    /**
     * Same capped JPEG fetch as userEventImage, for a notification's image.
     */
    public static byte[] notificationImage(int id) throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/notifications/" + id + "/image");
        c.setRequestProperty("Accept", "image/jpeg");
        int code = c.getResponseCode();
        if (code < 200 || code >= 300) {
            c.disconnect();
            throw new IllegalStateException("HTTP " + code);
        }
        try (InputStream in = c.getInputStream();
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            byte[] buf = new byte[32768];
            int total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > 8 * 1024 * 1024)
                    throw new IllegalStateException("image too large");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Empty-body POST; any non-success status reaches the caller through read.
     */
    public static void markNotificationRead(int id) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/notifications/" + id + "/read");
        c.getOutputStream().write(new byte[0]);
        read(c);
    }

    /**
     * The restriction fields stay null, not "none", when an alert has no restriction object,
     * unlike GuestLimitInfo. autoBlocked is true only for the integer 1.
     */
    public static List<GuestAbuseAlert> loadGuestAbuseAlerts() throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/operator/guest-abuse-alerts");
        JSONObject json = new JSONObject(read(c));
        JSONArray arr = json.optJSONArray("alerts");
        List<GuestAbuseAlert> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject one = arr.getJSONObject(i);
            GuestAbuseAlert a = new GuestAbuseAlert();
            a.id = one.optInt("id");
            a.userId = one.optInt("user_id");
            a.organizationId = one.optInt("organization_id");
            a.issueCount = one.optInt("issue_count");
            a.threshold = one.optInt("threshold");
            a.windowHours = one.optInt("window_hours");
            a.plate = one.optString("plate", "");
            a.username = one.optString("username", "");
            a.displayName = one.optString("display_name", "");
            a.organizationName = one.optString("organization_name", "");
            a.createdAt = one.optString("created_at", "");
            a.autoBlocked = one.optInt("auto_blocked", 0) == 1;
            JSONObject restriction = one.optJSONObject("restriction");
            if (restriction != null) {
                a.restrictionMode = restriction.optString("mode", "none");
                a.restrictionReason = restriction.optString("reason", "");
                a.restrictedUntilTs = restriction.optLong("until_ts", 0);
            }
            out.add(a);
        }
        return out;
    }

    /**
     * Every field is sent even when 0, so untilTs 0 and alertId 0 reach the server as zeros; a
     * null reason becomes "".
     */
    public static void setGuestRestriction(int userId, int organizationId, String mode, long untilTs, String reason, int alertId) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/operator/guest-users/" + userId + "/restriction");
        JSONObject body = new JSONObject();
        body.put("organization_id", organizationId);
        body.put("mode", mode);
        body.put("until_ts", untilTs);
        body.put("reason", reason == null ? "" : reason);
        body.put("alert_id", alertId);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        read(c);
    }

    /**
     * Stricter than the other loaders: the objects array and every object and point id are
     * required, and any non-object entry throws JSONException.
     */
    public static List<ObjectInfo> loadCatalog() throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/catalog");
        JSONObject json = new JSONObject(read(c));
        JSONArray objs = json.getJSONArray("objects");
        List<ObjectInfo> out = new ArrayList<>();
        for (int i = 0; i < objs.length(); i++) {
            JSONObject o = objs.getJSONObject(i);
            ObjectInfo obj = new ObjectInfo();
            obj.id = o.getInt("id");
            obj.organizationId = o.optInt("organization_id", 0);
            obj.name = o.optString("name", "Объект");
            obj.address = o.optString("address", "");
            obj.timeZone = o.optString("time_zone", "");
            JSONArray points = o.optJSONArray("points");
            if (points != null)
                for (int j = 0; j < points.length(); j++) {
                    JSONObject p = points.getJSONObject(j);
                    PointInfo point = new PointInfo();
                    point.id = p.getInt("id");
                    point.name = p.optString("name", "Точка");
                    point.siteId = p.optString("site_id", "");
                    point.voiceExtension = p.optString("voice_extension", "");
                    // Missing voice_status reads as "off", and guest and courier access default to
                    // allowed.
                    point.voiceStatus = p.optString("voice_status", "off");
                    point.callCameraStream = p.optString("call_camera_stream", "");
                    point.guestAllowed = p.optBoolean("guest_allowed", true);
                    point.courierAllowed = p.optBoolean("courier_allowed", true);
                    point.accessUnavailableReason = p.optString("access_unavailable_reason", "");
                    JSONArray cams = p.optJSONArray("cameras");
                    if (cams != null)
                        for (int k = 0; k < cams.length(); k++) {
                            JSONObject one = cams.getJSONObject(k);
                            CameraInfo cam = new CameraInfo();
                            cam.streamId = one.optString("stream_id", "");
                            // A camera without a name is labeled with its stream id.
                            cam.name = one.optString("name", cam.streamId);
                            cam.ip = one.optString("ip", "");
                            cam.model = one.optString("model", "");
                            cam.lowLive = one.optBoolean("low_live", false);
                            point.cameras.add(cam);
                        }
                    obj.points.add(point);
                }
            out.add(obj);
        }
        return out;
    }

    /**
     * A null siteId is sent as ""; a reply without "online" counts as offline.
     */
    public static boolean siteOnline(String siteId) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/site-status");
        JSONObject body = new JSONObject();
        body.put("site_id", siteId == null ? "" : siteId);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject json = new JSONObject(read(c));
        return json.optBoolean("online", false);
    }

    /**
     * Returns null when the reply has no event object; point_id falls back to the id asked for.
     */
    public static RelayReason loadLastRelayReason(int pointId) throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/points/" + pointId + "/last-relay-reason");
        JSONObject json = new JSONObject(read(c)).optJSONObject("event");
        if (json == null) return null;
        RelayReason reason = new RelayReason();
        reason.id = json.optInt("id");
        reason.pointId = json.optInt("point_id", pointId);
        reason.source = json.optString("source", "");
        reason.sourceLabel = json.optString("source_label", "");
        reason.summary = json.optString("summary", "");
        reason.plate = json.optString("plate", "");
        reason.actorLabel = json.optString("actor_label", "");
        reason.createdAt = json.optString("created_at", "");
        reason.objectId = json.optInt("object_id", 0);
        reason.timeZone = json.optString("time_zone", "");
        reason.operationId = json.optString("operation_id", "");
        reason.status = json.optString("status", "");
        reason.streamId = json.optString("stream_id", "");
        return reason;
    }

    /**
     * Returns the reply's ok flag, false when absent; an error status throws through read instead
     * of returning false.
     */
    public static boolean openPoint(int pointId) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/points/" + pointId + "/open");
        c.getOutputStream().write(new byte[0]);
        JSONObject json = new JSONObject(read(c));
        return json.optBoolean("ok", false);
    }

    public static AiReply askAi(int pointId, String text) throws Exception {
        HttpURLConnection c = connection("POST", "/operator-api/v1/ai/ask");
        JSONObject body = new JSONObject();
        body.put("point_id", pointId);
        body.put("text", text == null ? "" : text);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject json = new JSONObject(read(c));
        AiReply reply = new AiReply();
        // Missing assistant_name falls back to a fixed default name, and engine to "unknown".
        reply.assistantName = json.optString("assistant_name", "Руслан");
        reply.answer = json.optString("answer", "");
        reply.engine = json.optString("engine", "unknown");
        reply.transferSuggested = json.optBoolean("transfer_suggested", false);
        return reply;
    }

    /**
     * Asks for at most 30 recordings; entries with an empty id are dropped, so recordingAudio
     * never gets an empty id from this list.
     */
    public static List<RecordingInfo> loadRecordings() throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/recordings?limit=30");
        JSONObject json = new JSONObject(read(c));
        JSONArray arr = json.optJSONArray("recordings");
        List<RecordingInfo> out = new ArrayList<>();
        if (arr == null)
            return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject one = arr.getJSONObject(i);
            RecordingInfo r = new RecordingInfo();
            r.id = one.optString("id", "");
            r.direction = one.optString("direction", "");
            r.extension = one.optString("extension", "");
            r.pointName = one.optString("point_name", "");
            r.objectName = one.optString("object_name", "");
            r.createdAt = one.optString("created_at", "");
            r.size = one.optLong("size", 0);
            if (!r.id.isEmpty())
                out.add(r);
        }
        return out;
    }

    /**
     * The id must be 10 to 180 characters of letters, digits, '_', '.' or '-', e.g.
     * "call-0001.wav" passes, while "abc" is too short and "a/b/c12345" fails on '/'. The read
     * timeout is raised to 20 s and the body capped at 20 MiB.
     */
    public static byte[] recordingAudio(String id) throws Exception {
        if (id == null || !id.matches("[A-Za-z0-9_.-]{10,180}"))
            throw new IllegalArgumentException("bad recording id");
        HttpURLConnection c = connection("GET", "/operator-api/v1/recordings/" + id + "/audio");
        c.setReadTimeout(20000);
        c.setRequestProperty("Accept", "audio/wav");
        int code = c.getResponseCode();
        if (code < 200 || code >= 300) {
            c.disconnect();
            throw new IllegalStateException("HTTP " + code);
        }
        try (InputStream in = c.getInputStream();
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            byte[] buf = new byte[32768];
            int total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > 20 * 1024 * 1024)
                    throw new IllegalStateException("recording too large");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Fire-and-forget: a null or empty id sends nothing, and any failure of the request is
     * swallowed.
     */
    public static void stopLive(String streamId) {
        if (streamId == null || streamId.isEmpty())
            return;
        try {
            HttpURLConnection c = connection("POST", "/operator-api/v1/live-stop/" + streamId);
            c.getOutputStream().write(new byte[0]);
            read(c);
        } catch (Throwable ignored) {}
    }

    /**
     * Short 4 s read timeout and 1 MiB cap per frame, suited to the repeated polling done by
     * streamMobileFrames.
     */
    public static byte[] mobileFrame(String streamId) throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/mobile-frame/" + streamId + ".jpg");
        c.setReadTimeout(4000);
        c.setRequestProperty("Accept", "image/jpeg");
        int code = c.getResponseCode();
        if (code < 200 || code >= 300) {
            c.disconnect();
            throw new IllegalStateException("HTTP " + code);
        }
        try (InputStream in = c.getInputStream();
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            byte[] buf = new byte[16384];
            int total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > 1024 * 1024)
                    throw new IllegalStateException("mobile jpeg too large");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Single preview JPEG with a 5 s read timeout and a 6 MiB cap.
     */
    public static byte[] previewFrame(String streamId) throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/preview/" + streamId + ".jpg");
        c.setReadTimeout(5000);
        c.setRequestProperty("Accept", "image/jpeg");
        int code = c.getResponseCode();
        if (code < 200 || code >= 300) {
            c.disconnect();
            throw new IllegalStateException("HTTP " + code);
        }
        try (InputStream in = c.getInputStream();
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            byte[] buf = new byte[32768];
            int total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > 6 * 1024 * 1024)
                    throw new IllegalStateException("jpeg too large");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Returns the ticket URL exactly as the server sent it; a reply without "url" throws
     * JSONException.
     */
    public static String rtspTicketUrl(String id) throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/rtsp-ticket/" + id);
        JSONObject json = new JSONObject(read(c));
        return json.getString("url");
    }

    public static String liveTicketUrl(String id) throws Exception {
        HttpURLConnection c = connection("GET", "/operator-api/v1/live-ticket/" + id);
        JSONObject json = new JSONObject(read(c));
        String url = json.getString("url");
        // A relative URL is prefixed with the API base, e.g. "/live/x" becomes base + "/live/x";
        // anything starting with "http", https included, is returned as is.
        return url.startsWith("http") ? url : BuildConfig.OPERATOR_API_BASE + url;
    }

    /**
     * Receives each polled JPEG; returning false stops streamMobileFrames, and an exception thrown
     * here propagates out of it.
     */
    public interface MobileFrameHandler {
        boolean onFrame(byte[] jpeg) throws Exception;
    }

    /**
     * Reads one header line byte by byte up to '\n', dropping '\r', so "Content-Length: 12\r\n"
     * yields "Content-Length: 12". More than 4096 bytes throws, and the bytes are decoded as
     * US-ASCII.
     */
    private static String readMimeLine(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream(128);
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') break;
            if (b != '\r') line.write(b);
            if (line.size() > 4096) throw new IllegalStateException("mjpeg header too large");
        }
        // Only end-of-stream with nothing read gives null; a last line without '\n' is still
        // returned.
        if (b == -1 && line.size() == 0) return null;
        return line.toString("US-ASCII");
    }

    // Polls single frames until the handler declines or the thread is interrupted.
    public static void streamMobileFrames(String streamId, MobileFrameHandler handler) throws Exception {
        // Each pass makes a full HTTP request through mobileFrame, and an exception from it or the
        // handler ends the loop by propagating. The 140 ms pause limits polling to about seven
        // requests per second at most.
        while (handler.onFrame(mobileFrame(streamId))) {
            // Re-setting the interrupt flag before breaking keeps the interruption visible to the
            // caller's thread.
            try { Thread.sleep(140); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
        }
    }
}
