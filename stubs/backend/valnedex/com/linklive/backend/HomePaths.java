/*
 * Part of the local backend (stand-in for the app's server): the home screen's paths, scoped to
 * the community of the request, and the update file.
 */
package valnedex.com.linklive.backend;

import static valnedex.com.linklive.backend.LocalBackend.ok;
import static valnedex.com.linklive.backend.LocalBackend.page;
import static valnedex.com.linklive.backend.LocalBackend.str;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class HomePaths {

    private HomePaths() {
    }

    /** The rows of a table that belong to the request's community. */
    static List<Map<String, Object>> ofCommunity(LocalBackend b, String table, Map<String, Object> body) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> row : b.table(table)) {
            if (str(row.get("communityId")).equals(str(body.get("communityId")))) {
                list.add(row);
            }
        }
        return list;
    }

    static void register(LocalBackend b) {
        b.register("/property/appFunction/queryList.do", (body, account) -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Object id : (List<?>) body.getOrDefault("idList", new ArrayList<>())) {
                Map<String, Object> function = b.find("appFunctions", "id", id);
                if (function != null) {
                    list.add(function);
                }
            }
            return ok(list);
        });
        b.register("/property/banner/queryList.do", (body, account) -> ok(ofCommunity(b, "banners", body)));
        b.register("/property/announcement/queryList.do", (body, account) -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> row : ofCommunity(b, "announcements", body)) {
                if (!body.containsKey("isPublish") || str(body.get("isPublish")).equals(str(row.get("isPublish")))) {
                    list.add(row);
                }
            }
            list.sort((x, y) -> str(y.get("createTime")).compareTo(str(x.get("createTime"))));
            return page(list, body);
        });
        b.register("/shop/group/queryList.do", (body, account) -> {
            List<Map<String, Object>> list = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (Map<String, Object> row : ofCommunity(b, "groups", body)) {
                if (!"true".equals(str(body.get("beforeDeadline"))) || ((Number) row.get("deadLineTime")).longValue() > now) {
                    list.add(row);
                }
            }
            return ok(list);
        });
        b.register("/shop/activity/queryList.do", (body, account) -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> row : b.table("activities")) {
                boolean joined = account != null && ActivityPaths.recordOf(b, row, account) != null;
                if (body.containsKey("id") ? str(row.get("id")).equals(str(body.get("id")))
                        : "1".equals(str(body.get("joined"))) ? joined
                        : str(row.get("communityId")).equals(str(body.get("communityId")))) {
                    list.add(ActivityPaths.view(b, row, joined));
                }
            }
            return page(list, body);
        });
        b.register("/apk/update.json", (body, account) -> {
            // The package lies beside the backend's pages, at this server's address.
            Map<String, Object> update = new LinkedHashMap<>(b.table("update").get(0));
            update.put("filePath", b.getOrigin() + "/apk/" + update.get("fileName"));
            return update;
        });
    }
}
