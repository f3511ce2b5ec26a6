/*
 * Drives OperatorApi as the resident account through several flows: address membership and
 * transfer, vehicles within a slot limit, guest passes and their limits, guest sign-in by pass
 * code, the resident's event feed with its pictures, and an operator's repeated-guest alert
 * leading to a restriction. Each test starts from a reset OperatorServer and a resident login.
 * Tests that need another role switch by logging in again or through
 * OperatorApiAccountTest.signInAdmin, because the OperatorApi session is process-wide state that
 * every later call follows. Assertions often join several fields with '|', so one comparison
 * checks them all and shows every value when it fails.
 */
package ru.sytevio.operator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.OperatorServer;

/** A resident's addresses, vehicles, guest passes and events, and the operators' guest-abuse tools, through OperatorApi. */
@RunWith(RobolectricTestRunner.class)
public class OperatorApiResidentTest {
    /**
     * Both point ids in one list; a pass issued with it later reports pointCount 2.
     */
    private static final List<Integer> BOTH_POINTS = Arrays.asList(1, 2);

    @Before
    public void setUp() throws Exception {
        OperatorServer.reset();
        OperatorApi.init(RuntimeEnvironment.getApplication());
        OperatorApi.login("resident", "resident-pass");
    }

    @Test
    public void addressSlotsAndTransferToAnotherResident() throws Exception {
        OperatorApi.ProfileCard card = OperatorApi.profileCard().profiles.get(0);
        assertEquals("Петров Иван Сергеевич|ул. Лесная, 5, кв. 12", card.fullName + "|" + card.address);
        OperatorApi.AddressUnit unit = OperatorApi.loadAddressUnits().get(0);
        // User 3 is the unit's primary holder and its first member; a null vehicleSlotLimit means
        // no per-member limit is set, and setting it to 1 shows up on the unit the call returns.
        assertTrue(unit.isPrimary(3));
        assertNull(unit.members.get(0).vehicleSlotLimit);
        assertEquals(Integer.valueOf(1), OperatorApi.setAddressMemberSlots(unit.id, 3, 1).members.get(0).vehicleSlotLimit);

        // The code is accepted after switching to the admin account, and it is passed lowercased,
        // so the server must match codes regardless of case; afterwards user 1 is primary, user 3
        // is not, and both stay members.
        String code = OperatorApi.startAddressTransfer(unit.id, 1).getString("code");
        OperatorApiAccountTest.signInAdmin();
        OperatorApi.AddressUnit taken = OperatorApi.acceptAddressTransfer(code.toLowerCase());
        assertTrue(taken.isPrimary(1) && !taken.isPrimary(3));
        assertEquals(2, taken.members.size());
    }

    @Test
    public void vehiclesAreAddedWithinTheLimitAndRemoved() throws Exception {
        // The photo begins with the JPEG start-of-image marker and is sent as Base64 without line
        // breaks; it is read back byte for byte further down.
        byte[] photo = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        // The plate is typed in lowercase and listed in uppercase, and the request is approved at
        // once because the limit still has room.
        OperatorApi.VehicleRequestResult added = OperatorApi.requestVehicleAdd(1, "а123вс154", "Лада", Base64.encodeToString(photo, Base64.NO_WRAP));
        assertEquals("approved", added.status);
        // A second vehicle with no photo uses up the limit, so the listing reports effective 2,
        // count 2 and remaining 0.
        OperatorApi.saveVehicle(1, "В456ОР54", null);
        OperatorApi.VehicleListResult list = OperatorApi.loadVehicleList();
        OperatorApi.VehicleInfo first = list.vehicles.get(0);
        assertEquals("А123ВС154|Лада|ЖК Северный", first.plate + "|" + first.label + "|" + first.objectName);
        assertTrue(first.hasPhoto && first.enabled && !list.vehicles.get(1).hasPhoto);
        assertEquals("2|2|0", list.limits.get(0).effectiveLimit + "|" + list.limits.get(0).vehicleCount + "|" + list.limits.get(0).remaining);
        assertArrayEquals(photo, OperatorApi.userVehiclePhoto(first.id, true));
        assertEquals("В456ОР54", OperatorApi.profileCard().profiles.get(0).vehicles.get(1).plate);

        // Removal goes through both paths, a delete request for the first vehicle and a direct
        // delete for the second, and only after both is the list empty.
        OperatorApi.requestVehicleDelete(first);
        OperatorApi.deleteVehicle(list.vehicles.get(1).id);
        assertTrue(OperatorApi.loadVehicles().isEmpty());
    }

    @Test
    public void guestPassesAreListedRevokedAndLimited() throws Exception {
        // The plate has spaces around it and is listed trimmed, and the final 2 comes back as
        // maxUses; with this pass revoked, only the other two count as active, so the limit shows
        // effective 3, active 2, remaining 1.
        OperatorApi.GuestCreateResult created = OperatorApi.createGuestPass("Курьер", " К001КК54 ", 90, BOTH_POINTS, true, 2);
        OperatorApi.createGuestPass("Мастер", "М002ММ54", 60, BOTH_POINTS, false);
        OperatorApi.createGuestPass("Няня", "Н003НН54", 60, Arrays.asList(1), false);
        OperatorApi.revokeGuestPass(created.passId);
        OperatorApi.GuestPassListResult list = OperatorApi.loadGuestPassList();
        // The first pass created sits at index 2; its validity window equals the 90 minutes given,
        // 5400 seconds.
        OperatorApi.GuestPassInfo pass = list.passes.get(2);
        assertEquals("Курьер|К001КК54|revoked|2|2", pass.name + "|" + pass.plates + "|" + pass.state + "|" + pass.pointCount + "|" + pass.maxUses);
        assertTrue(pass.allowManualOpen);
        assertEquals(90 * 60, pass.validUntilTs - pass.validFromTs);
        assertEquals("active", list.passes.get(0).state);
        assertEquals("3|2|1", list.limits.get(0).effectiveLimit + "|" + list.limits.get(0).activeGuestNumbers + "|" + list.limits.get(0).remaining);
    }

    @Test
    public void guestSignsInWithThePassCode() throws Exception {
        OperatorApi.GuestCreateResult created = OperatorApi.createGuestPass("Гость Анна", "А777АА54", 120, Arrays.asList(2), false, 0);
        // The lowercased pass code signs the device in as a guest, and the guest's pass id and end
        // time are the ones returned when the pass was created.
        OperatorApi.UserInfo guest = OperatorApi.guestActivate(created.code.toLowerCase());
        assertTrue(guest.isGuest());
        assertEquals(created.passId + "|" + created.validUntilTs, guest.guestPassId + "|" + guest.validUntilTs);
        OperatorApi.GuestPassView view = OperatorApi.loadGuestPassView();
        assertEquals("Гость Анна|[А777АА54]|Выезд|ЖК Северный", view.name + "|" + view.plates + "|" + view.points.get(0).name + "|" + view.points.get(0).siteId);
        assertEquals(10, view.remaining);
    }

    @Test
    public void userEventsShowTheOpeningWithItsPictures() throws Exception {
        // Opening point 1 as the resident records an event; its thumbnail and full image both
        // carry the JPEG marker byte at index 1.
        OperatorApi.openPoint(1);
        OperatorApi.UserEventInfo event = OperatorApi.loadUserEvents().get(0);
        assertEquals("opening|Въезд|ЖК Северный|Камера въезда", event.decision + "|" + event.pointName + "|" + event.objectName + "|" + event.camera);
        assertTrue(event.hasPhoto);
        assertEquals((byte) 0xd8, OperatorApi.userEventThumb(event.id)[1]);
        assertEquals((byte) 0xd8, OperatorApi.userEventImage(event.id)[1]);
    }

    @Test
    public void guestAbuseAlertLeadsToARestrictionTheLimitsShow() throws Exception {
        // Three passes for one plate reach the alert threshold: issueCount 3 against threshold 3.
        // Alerts are read as an operator, hence the switch of login.
        for (int i = 0; i < 3; i++) OperatorApi.createGuestPass("Гость", "Т100ТТ54", 30, BOTH_POINTS, false);
        OperatorApi.login("operator", "operator-pass");
        OperatorApi.GuestAbuseAlert alert = OperatorApi.loadGuestAbuseAlerts().get(0);
        assertEquals("resident|Т100ТТ54|3|3", alert.username + "|" + alert.plate + "|" + alert.issueCount + "|" + alert.threshold);
        assertNull(alert.restrictionMode);
        // The restriction ends one day from now in Unix seconds; passing the alert id makes that
        // alert report the new restriction mode.
        long until = System.currentTimeMillis() / 1000 + 86400;
        OperatorApi.setGuestRestriction(alert.userId, alert.organizationId, "block", until, "пропуска подряд", alert.id);
        assertEquals("block", OperatorApi.loadGuestAbuseAlerts().get(0).restrictionMode);

        // Back as the resident, the guest limit shows the restriction with the same mode, end time
        // and reason the operator set.
        OperatorApi.login("resident", "resident-pass");
        OperatorApi.GuestLimitInfo limit = OperatorApi.loadGuestPassList().limits.get(0);
        assertTrue(limit.restricted);
        assertEquals("block|" + until + "|пропуска подряд", limit.restrictionMode + "|" + limit.restrictedUntilTs + "|" + limit.restrictionReason);
    }
}
