/*
 * Part of the local backend (stand-in for the app's server): community events and their sign-ups.
 */
package valnedex.com.linklive.backend;

import static valnedex.com.linklive.backend.LocalBackend.fail;
import static valnedex.com.linklive.backend.LocalBackend.expired;
import static valnedex.com.linklive.backend.LocalBackend.ok;
import static valnedex.com.linklive.backend.LocalBackend.page;
import static valnedex.com.linklive.backend.LocalBackend.str;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ActivityPaths {

    private ActivityPaths() {
    }

    static List<Map<String, Object>> records(LocalBackend b, Object activityId) {
        return b.newestWhere("activityRecords", "activityId", activityId);
    }

    static Map<String, Object> recordOf(LocalBackend b, Map<String, Object> activity, Map<String, Object> account) {
        for (Map<String, Object> record : records(b, activity.get("id"))) {
            if (str(record.get("accountId")).equals(str(account.get("id")))) {
                return record;
            }
        }
        return null;
    }

    static int participants(LocalBackend b, Object activityId) {
        int count = 0;
        for (Map<String, Object> record : records(b, activityId)) {
            count += Integer.parseInt(str(record.get("peopleCount")));
        }
        return count;
    }

    /** The activity as the app reads it: joined for the caller, counts and latest sign-ups. */
    static Map<String, Object> view(LocalBackend b, Map<String, Object> activity, boolean joined) {
        Map<String, Object> view = new LinkedHashMap<>(activity);
        List<Map<String, Object>> records = records(b, activity.get("id"));
        view.put("joined", joined ? 1 : 0);
        view.put("participatePeople", participants(b, activity.get("id")));
        view.put("recordDataList", new ArrayList<>(records.subList(0, Math.min(6, records.size()))));
        return view;
    }

    static void register(LocalBackend b) {
        b.register("/shop/activity/join.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            Map<String, Object> activity = b.find("activities", "id", body.get("id"));
            if (activity == null) {
                return fail("活动不存在");
            }
            int people = Integer.parseInt(str(body.get("peopleCount")));
            if (recordOf(b, activity, account) != null) {
                return fail("您已报名该活动");
            }
            if (((Number) activity.get("deadLineTime")).longValue() < System.currentTimeMillis()) {
                return fail("报名已截止");
            }
            if (participants(b, activity.get("id")) + people > ((Number) activity.get("availablePeople")).intValue()) {
                return fail("报名人数已满");
            }
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("activityId", activity.get("id"));
            record.put("activityName", activity.get("name"));
            record.put("accountId", account.get("id"));
            record.put("accountName", account.get("account"));
            record.put("headImage", account.get("headImage"));
            record.put("peopleCount", String.valueOf(people));
            record.put("peopleDetail", str(body.get("peopleDetail")));
            record.put("createTime", System.currentTimeMillis());
            b.table("activityRecords").add(record);
            return ok(null);
        });
        b.register("/shop/activity/cancel.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            Map<String, Object> activity = b.find("activities", "id", body.get("id"));
            Map<String, Object> record = activity == null ? null : recordOf(b, activity, account);
            if (record == null) {
                return fail("您未报名该活动");
            }
            b.table("activityRecords").remove(record);
            return ok(null);
        });
        b.register("/shop/activityRecord/queryList.do", (body, account) -> page(records(b, body.get("activityId")), body));
    }
}
