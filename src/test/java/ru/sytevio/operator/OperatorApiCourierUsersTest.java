/*
 * Checks through OperatorApi that what a resident and an admin write can be read back. A courier
 * request for the resident's unit is listed as active with its time window and then revoked. A
 * user created by an admin comes back with the new name, disabled flag, extra point and permission
 * override.
 */
package ru.sytevio.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.OperatorServer;

/** Courier requests of a resident and the admins' user list: what is written reads back. */
@RunWith(RobolectricTestRunner.class)
public class OperatorApiCourierUsersTest {
    @Before
    public void setUp() {
        OperatorServer.reset();
        OperatorApi.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void courierRequestIsListedAndRevoked() throws Exception {
        OperatorApi.login("resident", "resident-pass");
        OperatorApi.CourierData data = OperatorApi.loadCourierData();
        assertEquals(1, data.units.size());
        assertTrue(data.requests.isEmpty());
        OperatorApi.CourierUnit unit = data.units.get(0);
        // Saving an existing unit's own fields must return that unit's id instead of creating a
        // second unit.
        assertEquals(unit.id, OperatorApi.saveCourierUnit(unit.objectId, unit.unitKind, unit.unitNumber));
        // Times are in Unix seconds, so the window here runs two hours from now.
        long now = System.currentTimeMillis() / 1000L;
        OperatorApi.CourierCreateResult created = OperatorApi.createCourierRequest(unit.id, now, now + 7200, Arrays.asList(1));
        assertEquals(Arrays.asList(1), created.pointIds);

        OperatorApi.CourierRequest listed = OperatorApi.loadCourierData().requests.get(0);
        assertEquals(created.id, listed.id);
        assertEquals("active", listed.state);
        assertEquals(now + 7200, listed.validUntilTs);
        assertEquals("12", listed.unitNumber);
        OperatorApi.revokeCourierRequest(created.id);
        assertEquals("revoked", OperatorApi.loadCourierData().requests.get(0).state);
    }

    @Test
    public void adminCreatesAndUpdatesUsers() throws Exception {
        OperatorApiAccountTest.signInAdmin();
        int id = OperatorApi.createUser("guard2", "guard2-pass", "Охрана 2", "operator", Arrays.asList(1), Collections.singletonList(1));
        OperatorApi.AdminUser user = find(OperatorApi.loadUsers(), id);
        assertEquals("operator", user.accessRole);
        assertEquals(Arrays.asList(1), user.pointIds);

        user.displayName = "Охрана КПП-2";
        user.enabled = false;
        // The list read back from loadUsers is changed in place and sent back whole by updateUser.
        user.pointIds.add(2);
        OperatorApi.updateUser(user, "", Collections.singletonMap("points.open", true));
        OperatorApi.AdminUser read = find(OperatorApi.loadUsers(), id);
        assertEquals("Охрана КПП-2", read.displayName);
        assertFalse(read.enabled);
        assertEquals(Arrays.asList(1, 2), read.pointIds);
        // The granted override appears both in the effective permissions and as a true entry in
        // the overrides map.
        assertTrue(read.permissions.contains("points.open") && read.permissionOverrides.get("points.open"));
    }

    /**
     * Fails with the missing id instead of returning null, so a lost user is reported directly.
     */
    private static OperatorApi.AdminUser find(List<OperatorApi.AdminUser> users, int id) {
        for (OperatorApi.AdminUser user : users) if (user.id == id) return user;
        throw new AssertionError("no user " + id);
    }
}
