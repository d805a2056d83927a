/*
 * Part of the local backend (stand-in for the app's server): keys, sharing and doors. A resident
 * claims the keys of the rooms whose registry lists their telephone; a shared key belongs to the
 * invitee's telephone until it is accepted; the doors of a room come with its accepted keys.
 */
package valnedex.com.linklive.backend;

import static valnedex.com.linklive.backend.LocalBackend.expired;
import static valnedex.com.linklive.backend.LocalBackend.fail;
import static valnedex.com.linklive.backend.LocalBackend.ok;
import static valnedex.com.linklive.backend.LocalBackend.page;
import static valnedex.com.linklive.backend.LocalBackend.str;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class KeyPaths {

    static final String CODE_NO_ROOM = "0005";
    static final String CODE_CLAIMED = "0009";
    private static final int[] SHARE_MONTHS = {1, 3, 6, 12};

    private KeyPaths() {
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
    }

    /** The caller's keys: their own, and those shared to their telephone. */
    static List<Map<String, Object>> keysOf(LocalBackend b, Map<String, Object> account) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> key : b.table("keys")) {
            if (str(key.get("telephone")).equals(str(account.get("telephone")))) {
                list.add(key);
            }
        }
        return list;
    }

    private static boolean inValidity(Map<String, Object> key) {
        String now = format(new Date());
        return (key.get("validStartTime") == null || str(key.get("validStartTime")).compareTo(now) <= 0)
                && (key.get("validEndTime") == null || str(key.get("validEndTime")).compareTo(now) >= 0);
    }

    /** The doors the caller can open: the devices of the rooms of their accepted keys. */
    static List<Map<String, Object>> eKeysOf(LocalBackend b, Map<String, Object> account) {
        Map<String, Map<String, Object>> doors = new LinkedHashMap<>();
        for (Map<String, Object> key : keysOf(b, account)) {
            Map<String, Object> room = b.find("rooms", "id", key.get("roomId"));
            if (room == null || !"1".equals(str(key.get("accepted"))) || !inValidity(key)) {
                continue;
            }
            for (Object device : (List<?>) room.get("devices")) {
                Map<String, Object> door = new LinkedHashMap<>((Map<String, Object>) device);
                door.put("startTime", key.get("validStartTime"));
                door.put("endTime", key.get("validEndTime"));
                doors.putIfAbsent(str(door.get("devSn")), door);
            }
        }
        return new ArrayList<>(doors.values());
    }

    private static Map<String, Object> newKey(LocalBackend b, Map<String, Object> room, String telephone) {
        Map<String, Object> key = new LinkedHashMap<>();
        key.put("id", String.valueOf(b.nextId()));
        key.put("telephone", telephone);
        key.put("roomId", room.get("id"));
        key.put("communityId", room.get("communityId"));
        key.put("communityName", room.get("communityName"));
        key.put("roomAddress", room.get("address"));
        key.put("masterId", -1);
        key.put("accepted", 1);
        key.put("validStartTime", null);
        key.put("validEndTime", null);
        return key;
    }

    static void register(LocalBackend b) {
        b.register("/property/key/keyList.do", (body, account) ->
                account == null ? expired() : page(keysOf(b, account), body));
        b.register("/property/key/acquireKey.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            String telephone = str(body.get("telephone"));
            List<Map<String, Object>> rooms = new ArrayList<>();
            for (Map<String, Object> room : HomePaths.ofCommunity(b, "rooms", body)) {
                if (((List<?>) room.get("residents")).contains(telephone)) {
                    rooms.add(room);
                }
            }
            if (rooms.isEmpty()) {
                return fail(CODE_NO_ROOM, "没有找到您名下的房屋");
            }
            int created = 0;
            for (Map<String, Object> room : rooms) {
                boolean owned = false;
                for (Map<String, Object> key : keysOf(b, account)) {
                    owned |= str(key.get("roomId")).equals(str(room.get("id"))) && "-1".equals(str(key.get("masterId")));
                }
                if (!owned) {
                    b.table("keys").add(newKey(b, room, str(account.get("telephone"))));
                    created++;
                }
            }
            return created == 0 ? fail(CODE_CLAIMED, "钥匙已领取") : ok(null);
        });
        b.register("/property/key/acceptKey.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            for (Map<String, Object> key : keysOf(b, account)) {
                if (str(key.get("id")).equals(str(body.get("id")))) {
                    key.put("accepted", 1);
                    return ok(null);
                }
            }
            return fail("钥匙不存在");
        });
        b.register("/property/key/shareKey.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            Map<String, Object> own = null;
            for (Map<String, Object> key : keysOf(b, account)) {
                if (str(key.get("roomId")).equals(str(body.get("roomId"))) && "-1".equals(str(key.get("masterId")))
                        && key.get("validEndTime") == null) {
                    own = key;
                }
            }
            String telephone = str(body.get("shareTelephone"));
            if (own == null) {
                return fail("您没有该房屋的永久钥匙");
            }
            if (!telephone.matches("1[3-9]\\d{9}") || telephone.equals(str(account.get("telephone")))) {
                return fail("对方手机号码不正确");
            }
            int dateType = Integer.parseInt(str(body.get("dateType")));
            String start;
            String end;
            if (dateType < SHARE_MONTHS.length) {
                Calendar calendar = Calendar.getInstance();
                start = format(calendar.getTime());
                calendar.add(Calendar.MONTH, SHARE_MONTHS[dateType]);
                end = format(calendar.getTime());
            } else {
                try {
                    SimpleDateFormat lenient = new SimpleDateFormat("yyyy-M-d H:m:s", Locale.CHINA);
                    start = format(lenient.parse(str(body.get("validStartTime"))));
                    end = format(lenient.parse(str(body.get("validEndTime"))));
                } catch (ParseException e) {
                    return fail("有效期不正确");
                }
            }
            Map<String, Object> room = b.find("rooms", "id", own.get("roomId"));
            Map<String, Object> shared = newKey(b, room, telephone);
            Map<String, Object> invitee = b.find("accounts", "telephone", telephone);
            shared.put("masterId", Integer.parseInt(str(own.get("id"))));
            shared.put("accepted", 0);
            shared.put("validStartTime", start);
            shared.put("validEndTime", end);
            shared.put("sharerId", account.get("id"));
            shared.put("shareName", body.get("accountName"));
            shared.put("accountName", body.get("shareName"));
            shared.put("accountTelephone", telephone);
            shared.put("headImageUrl", invitee == null ? "null" : str(invitee.get("headImage")));
            b.table("keys").add(shared);
            return ok(null);
        });
        b.register("/property/key/shareKeyList.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            return page(b.newestWhere("keys", "sharerId", account.get("id")), body);
        });
        b.register("/property/key/retrieveKey.do", (body, account) -> {
            Map<String, Object> key = b.find("keys", "id", body.get("id"));
            if (account == null || key == null || !str(key.get("sharerId")).equals(str(account.get("id")))) {
                return fail("钥匙不存在");
            }
            b.table("keys").remove(key);
            return ok(null);
        });
        b.register("/property/key/eKeyList.do", (body, account) -> {
            if (account == null) {
                // Without a token there are no doors; a token that is no longer valid has expired.
                return str(body.get("accessToken")).isEmpty() ? page(new ArrayList<>(), body) : expired();
            }
            return page(eKeysOf(b, account), body);
        });
        b.register("/facility/doorMaster/remoteControl.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            for (Map<String, Object> door : eKeysOf(b, account)) {
                if (str(door.get("devSn")).equals(str(body.get("deviceSn")))) {
                    Map<String, Object> event = new LinkedHashMap<>();
                    event.put("accountId", account.get("id"));
                    event.put("devSn", door.get("devSn"));
                    event.put("time", System.currentTimeMillis());
                    b.table("doorEvents").add(event);
                    return ok(null);
                }
            }
            return fail("没有该门禁的权限");
        });
        b.register("/property/rooms/queryList.do", (body, account) -> {
            List<Map<String, Object>> list = new ArrayList<>();
            Map<String, Object> room = b.find("rooms", "id", body.get("id"));
            if (room != null) {
                Map<String, Object> view = new LinkedHashMap<>();
                for (String field : new String[]{"id", "area", "feeValue", "renewDeadline"}) {
                    view.put(field, room.get(field));
                }
                list.add(view);
            }
            return ok(list);
        });
    }
}
