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

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class VehicleFacePaths {

    /** A province, a letter, then five (ordinary) or six (new energy) letters or digits. */
    private static final String PLATE = "[\\u4e00-\\u9fa5][A-Z][A-Z0-9]{5,6}";

    private VehicleFacePaths() {
    }

    static void register(LocalBackend b) {
        b.register("/property/car/queryList.do", (body, account) ->
                account == null ? expired() : page(b.owned("cars", account), body));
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
        b.register("/property/car/delete.do", (body, account) -> b.deleteOwned("cars", body, account, "记录不存在"));
        b.register("/property/face/queryList.do", (body, account) ->
                account == null ? expired() : ok(b.owned("faces", account)));
        b.register("/property/face/saveOrUpdate.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            String index = str(body.get("registerIndex"));
            if (!index.matches("[012]") || str(body.get("faceUrl")).isEmpty()) {
                return fail("照片信息不完整");
            }
            Map<String, Object> face = null;
            for (Map<String, Object> row : b.owned("faces", account)) {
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
        b.register("/property/face/delete.do", (body, account) -> b.deleteOwned("faces", body, account, "记录不存在"));
    }
}
