/*
 * Part of the local backend (stand-in for the app's server): the residents' vehicles and the face
 * photos used by the door gates, at most one photo for each position (0 left, 1 centre, 2 right),
 * listed in the order they were taken.
 */
package valnedex.com.linklive.backend;

import static valnedex.com.linklive.backend.LocalBackend.expired;
import static valnedex.com.linklive.backend.LocalBackend.fail;
import static valnedex.com.linklive.backend.LocalBackend.ok;
import static valnedex.com.linklive.backend.LocalBackend.page;
import static valnedex.com.linklive.backend.LocalBackend.str;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class VehicleFacePaths {

    /** A province, a letter, then five (ordinary) or six (new energy) letters or digits. */
    private static final String PLATE = "[\\u4e00-\\u9fa5][A-Z][A-Z0-9]{5,6}";

    private VehicleFacePaths() {
    }

    private static List<Map<String, Object>> own(LocalBackend b, String table, Map<String, Object> account) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> row : b.table(table)) {
            if (str(row.get("accountId")).equals(str(account.get("id")))) {
                list.add(row);
            }
        }
        return list;
    }

    private static Map<String, Object> deleteOwn(LocalBackend b, String table, Map<String, Object> body, Map<String, Object> account) {
        if (account == null) {
            return expired();
        }
        List<Map<String, Object>> own = own(b, table, account);
        for (Object id : (List<?>) body.get("idList")) {
            Map<String, Object> row = b.find(table, "id", id);
            if (row == null || !own.contains(row)) {
                return fail("记录不存在");
            }
            b.table(table).remove(row);
        }
        return ok(null);
    }

    static void register(LocalBackend b) {
        b.register("/property/car/queryList.do", (body, account) ->
                account == null ? expired() : page(own(b, "cars", account), body));
        b.register("/property/car/save.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            String number = str(body.get("number"));
            if (!number.matches(PLATE)) {
                return fail("车牌号不正确");
            }
            if (b.find("cars", "number", number) != null) {
                return fail("该车辆已登记");
            }
            Map<String, Object> car = new LinkedHashMap<>();
            car.put("id", String.valueOf(b.nextId()));
            car.put("accountId", account.get("id"));
            car.put("telephone", body.get("telephone"));
            car.put("number", number);
            b.table("cars").add(car);
            return ok(null);
        });
        b.register("/property/car/delete.do", (body, account) -> deleteOwn(b, "cars", body, account));
        b.register("/property/face/queryList.do", (body, account) ->
                account == null ? expired() : ok(own(b, "faces", account)));
        b.register("/property/face/saveOrUpdate.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            String index = str(body.get("registerIndex"));
            if (!index.matches("[012]") || str(body.get("faceUrl")).isEmpty()) {
                return fail("照片信息不完整");
            }
            Map<String, Object> face = null;
            for (Map<String, Object> row : own(b, "faces", account)) {
                if (body.containsKey("id") ? str(row.get("id")).equals(str(body.get("id"))) : index.equals(row.get("registerIndex"))) {
                    face = row;
                }
            }
            if (face == null) {
                face = new LinkedHashMap<>();
                face.put("id", String.valueOf(b.nextId()));
                face.put("accountId", account.get("id"));
                b.table("faces").add(face);
            }
            face.put("registerIndex", index);
            face.put("faceUrl", body.get("faceUrl"));
            return ok(null);
        });
        b.register("/property/face/delete.do", (body, account) -> deleteOwn(b, "faces", body, account));
    }
}
