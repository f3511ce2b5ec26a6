/*
 * Exercises OperatorApi's account flows against OperatorServer, which is reset and re-initialised
 * before each test. The flows are resident self-registration approved by an admin, operator
 * registration, activation of a resident's invite, password reset, MFA enrolment, and email and
 * phone changes decided by an admin. Mailed codes are read back through
 * RegistrationRoutes.lastCode. signInAdmin is also used by the courier and user tests.
 */
package ru.sytevio.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.OperatorServer;
import stub.server.RegistrationRoutes;

/** Registration, password reset, MFA enrolment and identity changes through OperatorApi against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OperatorApiAccountTest {
    @Before
    public void setUp() {
        OperatorServer.reset();
        OperatorApi.init(RuntimeEnvironment.getApplication());
    }

    static void signInAdmin() throws Exception {
        // The admin's login must throw MfaRequiredException. Reaching fail means the second factor
        // was skipped.
        try {
            OperatorApi.login("admin", "admin-pass");
            fail();
        } catch (OperatorApi.MfaRequiredException e) {
            OperatorApi.completeMfa("731904");
        }
    }

    /** A new resident signed in by the mailed code. */
    static OperatorApi.UserInfo register(String email, String invite) throws Exception {
        // Every registered resident gets the same fixed password, and the code sent to the address
        // verifies it.
        OperatorApi.startRegistration(email, "secret-123", invite);
        return OperatorApi.verifyRegistration(email, RegistrationRoutes.lastCode(email));
    }

    @Test
    public void residentRegistrationIsApprovedByAnAdmin() throws Exception {
        // The email is given with surrounding spaces, yet verifying with the trimmed address must
        // work.
        OperatorApi.startRegistration(" anna@example.org ", "secret-123", null);
        OperatorApi.UserInfo anna = OperatorApi.verifyRegistration("anna@example.org", RegistrationRoutes.lastCode("anna@example.org"));
        assertTrue(anna.isUser() && anna.emailVerified && anna.selfRegistered);
        assertEquals("phone_required", OperatorApi.registrationState().status);
        // The phone is entered in local form with brackets and dashes. It later reads back as
        // +79123456789: the digits 89123456789 with the leading 8 turned into +7.
        OperatorApi.submitRegistrationPhone("8 (912) 345-67-89");
        OperatorApi.AddressTemplate flat = OperatorApi.loadRegistrationAddressTemplates().get(0);
        assertEquals("Квартира · лимит авто 2", flat.toString());
        // The name padded with spaces must come back trimmed in the admin's request list.
        OperatorApi.submitRegistrationRequest(" Сидорова Анна ", flat.id, "12");
        OperatorApi.RegistrationState state = OperatorApi.registrationState();
        assertEquals("+79123456789", state.phone);
        assertEquals("pending_approval|pending", state.status + "|" + state.requestStatus);

        signInAdmin();
        OperatorApi.RegistrationAdminRequest request = OperatorApi.loadRegistrationRequests().get(0);
        assertEquals("Сидорова Анна|кв. 12|1", request.fullName + "|" + request.registrationAddress + "|" + request.existingResidentCount);
        // The address is flagged as a duplicate because flat 12 already has one resident, shown by
        // the count of 1.
        assertTrue(request.addressDuplicate);
        OperatorApi.decideRegistrationRequest(request.id, "approve", 0, "");
        // Approving removes the request from the pending list and writes an approval audit entry
        // naming the acting admin.
        assertTrue(OperatorApi.loadRegistrationRequests().isEmpty());
        OperatorApi.RegistrationAuditEvent event = OperatorApi.loadRegistrationAudit().get(0);
        assertEquals("registration_approved|admin|Сидорова Анна", event.event + "|" + event.actorUsername + "|" + event.targetName);

        // The new resident signs in with the email as login, and the profile shows the approved
        // flat's full address.
        OperatorApi.login("anna@example.org", "secret-123");
        state = OperatorApi.profileCard();
        assertEquals("approved", state.status);
        assertEquals("ул. Лесная, 5, кв. 12", state.profiles.get(0).address);
    }

    @Test
    public void operatorRegistrationAndInviteActivation() throws Exception {
        OperatorApi.startOperatorRegistration("guard@example.org", "secret-123");
        OperatorApi.UserInfo guard = OperatorApi.verifyOperatorRegistration("guard@example.org", RegistrationRoutes.lastCode("guard@example.org"));
        // A self-registered operator stays pending approval with the operator role.
        assertEquals("operator|pending_approval", guard.role + "|" + guard.registrationStatus);

        OperatorApi.login("resident", "resident-pass");
        String code = OperatorApi.startAddressTransfer(1, 0).getString("code");
        // The resident's transfer code is entered in lower case, and the registration state still
        // reports it in its issued form.
        register("son@example.org", code.toLowerCase());
        OperatorApi.RegistrationState state = OperatorApi.registrationState();
        assertEquals(code + "|ул. Лесная, 5, кв. 12|pending", state.inviteCode + "|" + state.inviteAddressDisplay + "|" + state.inviteStatus);
        // Activating the invite approves the registration and makes the new user the unit's
        // primary resident.
        assertEquals("approved", OperatorApi.activateRegistrationInvite(code).getString("registration_status"));
        OperatorApi.AddressUnit unit = OperatorApi.loadAddressUnits().get(0);
        assertTrue(unit.isPrimary(OperatorApi.me().id));
    }

    @Test
    public void passwordResetReplacesThePassword() throws Exception {
        OperatorApi.startPasswordReset("resident@operator.example");
        // The code sent to the resident's address confirms the reset. Afterwards the old password
        // must be refused with invalid_credentials.
        OperatorApi.confirmPasswordReset("resident@operator.example", RegistrationRoutes.lastCode("resident@operator.example"), "new-secret-1");
        assertEquals("resident", OperatorApi.login("resident", "new-secret-1").username);
        try {
            OperatorApi.login("resident", "resident-pass");
            fail();
        } catch (OperatorApi.ApiException e) {
            assertEquals("invalid_credentials", e.error);
        }
    }

    @Test
    public void mfaEnrolmentMakesLoginAskForTheCode() throws Exception {
        OperatorApi.login("operator", "operator-pass");
        assertFalse(OperatorApi.mfaStatus().getBoolean("enabled"));
        String secret = OperatorApi.mfaEnrollStart().getString("secret");
        // The secret is confirmed with spaces around it, and the secret itself is then passed to
        // completeMfa.
        OperatorApi.mfaEnrollConfirm(" " + secret + " ");
        assertTrue(OperatorApi.mfaStatus().getBoolean("enabled"));
        try {
            OperatorApi.login("operator", "operator-pass");
            fail();
        } catch (OperatorApi.MfaRequiredException e) {
            assertTrue(OperatorApi.completeMfa(secret).isOperator());
        }
    }

    @Test
    public void identityChangeIsVerifiedApprovedAndAudited() throws Exception {
        OperatorApi.login("resident", "resident-pass");
        // The new email is given with spaces, and its request waits for verification of the code
        // sent to that address.
        JSONObject started = OperatorApi.startIdentityChange("email", " ivan@example.org ", 1);
        assertEquals("email_verification", started.getString("status"));
        OperatorApi.verifyEmailChange(started.getInt("request_id"), RegistrationRoutes.lastCode("ivan@example.org"));
        OperatorApi.startIdentityChange("phone", "+79990000004", 0);

        signInAdmin();
        List<OperatorApi.IdentityChangeAdminRequest> requests = OperatorApi.loadIdentityChangeRequests();
        // The email request is listed before the phone request, so index 0 is approved and index 1
        // is rejected.
        assertEquals("email|ivan@example.org|Петров Иван Сергеевич", requests.get(0).kind + "|" + requests.get(0).newValue + "|" + requests.get(0).fullName);
        OperatorApi.decideIdentityChange(requests.get(0).id, "approve", "");
        OperatorApi.decideIdentityChange(requests.get(1).id, "reject", "номер не подтверждён");
        List<OperatorApi.RegistrationAuditEvent> audit = OperatorApi.loadRegistrationAudit();
        // The audit lists the newest first, so the rejection with its reason comes before the
        // approval.
        assertEquals("identity_change_rejected", audit.get(0).event);
        assertTrue(audit.get(0).details.contains("номер не подтверждён"));
        assertEquals("identity_change_approved", audit.get(1).event);

        OperatorApi.UserInfo resident = OperatorApi.login("resident", "resident-pass");
        // Only the approved email changed. The phone keeps its previous value because its change
        // was rejected.
        assertEquals("ivan@example.org|+79990000003", resident.email + "|" + resident.phone);
    }
}
