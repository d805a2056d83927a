/*
 * Part of the local backend (stand-in for the app's server): visitor passes. A pass is issued to
 * a resident holding a key in the pass's community, with a pass code unique among the passes.
 */
package valnedex.com.linklive.backend;

import static valnedex.com.linklive.backend.LocalBackend.expired;
import static valnedex.com.linklive.backend.LocalBackend.fail;
import static valnedex.com.linklive.backend.LocalBackend.ok;
import static valnedex.com.linklive.backend.LocalBackend.page;
import static valnedex.com.linklive.backend.LocalBackend.str;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

final class VisitorPaths {

    private static final String[] FIELDS = {"communityId", "communityName", "accountId", "accountName",
            "visitorTelephone", "visitorName", "passArea", "startTime", "endTime", "useCount"};

    private VisitorPaths() {
    }

    static void register(LocalBackend b) {
        b.register("/facility/visitor/createVisitorPassport.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            boolean hasKey = false;
            for (Map<String, Object> key : KeyPaths.keysOf(b, account)) {
                hasKey |= "1".equals(str(key.get("accepted"))) && str(key.get("communityId")).equals(str(body.get("communityId")));
            }
            if (!hasKey) {
                return fail("您在该小区没有钥匙");
            }
            String pwd;
            do {
                pwd = String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
            } while (b.find("visitors", "pwd", pwd) != null);
            Map<String, Object> pass = new LinkedHashMap<>();
            pass.put("id", String.valueOf(b.nextId()));
            pass.put("pwd", pwd);
            for (String field : FIELDS) {
                pass.put(field, body.get(field));
            }
            pass.put("ownerId", account.get("id"));
            pass.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
            b.table("visitors").add(pass);
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("id", pass.get("id"));
            reply.put("pwd", pwd);
            return ok(reply);
        });
        b.register("/facility/visitor/queryList.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            return page(b.newestWhere("visitors", "ownerId", account.get("id")), body);
        });
    }
}
