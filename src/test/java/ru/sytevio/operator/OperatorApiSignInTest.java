/*
 * Checks OperatorApi's sign-in flow against a reset OperatorServer: login, profile and SIP config
 * reads, logout, error codes for wrong credentials and forbidden calls, and the admin path that
 * needs a second factor. The session is kept as a cookie in the operator_session shared
 * preferences, which init reads. A test can therefore plant an old cookie and call init again to
 * see how the server treats it. Unlike the other OperatorApi tests, setUp signs nobody in.
 */
package ru.sytevio.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.OperatorServer;

/** Sign-in calls of OperatorApi against the operator server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OperatorApiSignInTest {
    private Context context;

    @Before
    public void setUp() {
        OperatorServer.reset();
        context = RuntimeEnvironment.getApplication();
        OperatorApi.init(context);
    }

    @Test
    public void loginMeOperatorConfigLogoutEndsTheSession() throws Exception {
        // The username has spaces around it and still signs in, so login trims it.
        OperatorApi.UserInfo user = OperatorApi.login(" operator ", "operator-pass");
        assertTrue(user.isOperator());
        // The stand-in sets a second cookie after the session's; the session's is the one kept.
        assertTrue(OperatorApi.sessionCookieValue().startsWith("session="));
        assertEquals("Оператор КПП", OperatorApi.me().displayName);
        OperatorApi.SipConfig sip = OperatorApi.operatorConfig();
        assertEquals("6001", sip.user);
        assertEquals(5060, sip.port);
        // The cookie is saved before logout so it can be sent again afterwards.
        String cookie = OperatorApi.sessionCookieValue();
        OperatorApi.logout();
        assertFalse(OperatorApi.hasSession());
        // The old cookie, sent again, names a session the server has ended.
        context.getSharedPreferences("operator_session", Context.MODE_PRIVATE).edit().putString("cookie", cookie).commit();
        OperatorApi.init(context);
        try {
            OperatorApi.me();
            fail();
        } catch (OperatorApi.ApiException e) {
            assertTrue(OperatorApi.isSessionInvalid(e));
        }
    }

    @Test
    public void wrongPasswordAndResidentConfigGiveTheServersCodes() throws Exception {
        try {
            OperatorApi.login("operator", "wrong");
            fail();
        } catch (OperatorApi.ApiException e) {
            // A failed login reports the server's error code and leaves no session behind.
            assertEquals("invalid_credentials", OperatorApi.errorCode(e));
        }
        assertFalse(OperatorApi.hasSession());
        OperatorApi.login("resident", "resident-pass");
        try {
            OperatorApi.operatorConfig();
            fail();
        } catch (OperatorApi.ApiException e) {
            // A 403 from a role check is told apart from an ended session: isSessionInvalid is
            // false, so the caller keeps the session.
            assertEquals(403, e.status);
            assertEquals("forbidden", e.error);
            assertFalse(OperatorApi.isSessionInvalid(e));
        }
    }

    @Test
    public void adminSignsInThroughMfa() throws Exception {
        try {
            OperatorApi.login("admin", "admin-pass");
            fail();
        } catch (OperatorApi.MfaRequiredException expected) {
            // The second-factor request still leaves a session, the half-signed-in state
            // completeMfa needs; the code is accepted even with spaces around it.
            assertTrue(OperatorApi.hasSession());
        }
        assertTrue(OperatorApi.completeMfa(" 731904 ").isAdmin());
        assertTrue(OperatorApi.me().isAdmin());
    }
}
