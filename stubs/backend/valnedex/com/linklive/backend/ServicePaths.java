/*
 * Part of the local backend (stand-in for the app's server): repairs, messages, parcels,
 * property managers, feedback and complaints. Progress of a repair beyond what the resident does
 * (accepting, finishing) is the admin side's, so it comes from data.json.
 */
package valnedex.com.linklive.backend;

import static valnedex.com.linklive.backend.LocalBackend.expired;
import static valnedex.com.linklive.backend.LocalBackend.fail;
import static valnedex.com.linklive.backend.LocalBackend.ok;
import static valnedex.com.linklive.backend.LocalBackend.page;
import static valnedex.com.linklive.backend.LocalBackend.str;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ServicePaths {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ServicePaths() {
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /** Appends an event to the report's progress, a JSON array kept as text. */
    private static void addEvent(Map<String, Object> report, String event) {
        try {
            List<Map<String, Object>> progress = report.get("progress") == null ? new ArrayList<>()
                    : MAPPER.readValue(str(report.get("progress")), new TypeReference<List<Map<String, Object>>>() { });
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("event", event);
            item.put("time", String.valueOf(System.currentTimeMillis()));
            progress.add(item);
            report.put("progress", MAPPER.writeValueAsString(progress));
            report.put("updateTime", now());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The caller's rows, newest first. */
    private static List<Map<String, Object>> ownedBy(LocalBackend b, String table, Map<String, Object> account) {
        List<Map<String, Object>> list = b.owned(table, account);
        Collections.reverse(list);
        return list;
    }

    private static Map<String, Object> ownReport(LocalBackend b, Map<String, Object> body, Map<String, Object> account) {
        Map<String, Object> report = b.find("repairs", "id", body.get("id"));
        return report != null && str(report.get("accountId")).equals(str(account.get("id"))) ? report : null;
    }

    static void register(LocalBackend b) {
        b.register("/property/maintenance/queryList.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            List<Map<String, Object>> list = ownedBy(b, "repairs", account);
            if (body.containsKey("id")) {
                list.removeIf(report -> !str(report.get("id")).equals(str(body.get("id"))));
            }
            return page(list, body);
        });
        b.register("/property/maintenance/saveOrUpdate.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("id", String.valueOf(b.nextId()));
            report.put("accountId", account.get("id"));
            report.put("communityId", body.get("communityId"));
            for (String field : new String[]{"reportType", "reportAddress", "accountTelephone", "description", "image0", "image1", "image2"}) {
                report.put(field, body.get(field));
            }
            report.put("reportState", "0");
            report.put("createTime", now());
            addEvent(report, "提交报修");
            b.table("repairs").add(report);
            return ok(null);
        });
        b.register("/property/maintenance/commentOrder.do", (body, account) -> {
            Map<String, Object> report = account == null ? null : ownReport(b, body, account);
            if (report == null || !"2".equals(report.get("reportState"))) {
                return fail("该报修不能评价");
            }
            report.put("reportState", "3");
            report.put("score", str(body.get("score")));
            report.put("remark", body.get("remark"));
            addEvent(report, "已评价");
            return ok(null);
        });
        b.register("/property/maintenance/cancelOrder.do", (body, account) -> {
            Map<String, Object> report = account == null ? null : ownReport(b, body, account);
            if (report == null || !("0".equals(report.get("reportState")) || "1".equals(report.get("reportState")))) {
                return fail("该报修不能取消");
            }
            report.put("reportState", "4");
            addEvent(report, "已取消");
            return ok(null);
        });
        b.register("/message/queryList.do", (body, account) ->
                account == null ? expired() : page(ownedBy(b, "messages", account), body));
        b.register("/message/delete.do", (body, account) -> b.deleteOwned("messages", body, account, "消息不存在"));
        b.register("/property/express/queryList.do", (body, account) -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> parcel : HomePaths.ofCommunity(b, "parcels", body)) {
                if (str(parcel.get("code")).equals(str(body.get("code")))) {
                    list.add(parcel);
                }
            }
            return ok(list);
        });
        b.register("/property/manager/queryList.do", (body, account) -> page(HomePaths.ofCommunity(b, "managers", body), body));
        b.register("/property/feedback/add.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            if (str(body.get("content")).length() < 10) {
                return fail("反馈内容不能少于10个字");
            }
            Map<String, Object> feedback = new LinkedHashMap<>(body);
            feedback.remove("accessToken");
            feedback.put("accountId", account.get("id"));
            feedback.put("createTime", now());
            b.table("feedback").add(feedback);
            return ok(null);
        });
        b.register("/shop/complaint/save.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            Map<String, Object> complaint = new LinkedHashMap<>();
            complaint.put("accountId", account.get("id"));
            complaint.put("contentId", body.get("contentId"));
            complaint.put("content", body.get("content"));
            complaint.put("createTime", now());
            b.table("complaints").add(complaint);
            return ok(null);
        });
    }
}
