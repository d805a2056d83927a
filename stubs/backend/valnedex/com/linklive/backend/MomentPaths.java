/*
 * Part of the local backend (stand-in for the app's server): the residents' moments, with their
 * likes and comments. A moment marked onlyIn is seen only in its own community.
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

final class MomentPaths {

    private static final int COMMENTS_SHOWN = 5;

    private MomentPaths() {
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> moment, String field) {
        return (List<Object>) moment.computeIfAbsent(field, k -> new ArrayList<>());
    }

    /** Newest first. */
    private static List<Map<String, Object>> comments(Map<String, Object> moment) {
        List<Map<String, Object>> comments = new ArrayList<>();
        for (Object comment : list(moment, "comments")) {
            comments.add(0, (Map<String, Object>) comment);
        }
        return comments;
    }

    private static boolean relatedTo(Map<String, Object> moment, Object accountId) {
        if (list(moment, "likes").contains(str(accountId))) {
            return true;
        }
        for (Map<String, Object> comment : comments(moment)) {
            if (str(comment.get("accountId")).equals(str(accountId))) {
                return true;
            }
        }
        return false;
    }

    /** The moment as the caller reads it. */
    private static Map<String, Object> view(Map<String, Object> moment, Map<String, Object> account) {
        Map<String, Object> view = new LinkedHashMap<>();
        for (String field : new String[]{"id", "accountId", "accountName", "headImage", "communityName", "content", "createTime", "imageList"}) {
            view.put(field, moment.get(field));
        }
        List<Map<String, Object>> comments = comments(moment);
        view.put("likes", String.valueOf(list(moment, "likes").size()));
        view.put("commentNum", String.valueOf(comments.size()));
        view.put("isLike", account != null && list(moment, "likes").contains(str(account.get("id"))));
        view.put("commentDataList", new ArrayList<>(comments.subList(0, Math.min(COMMENTS_SHOWN, comments.size()))));
        return view;
    }

    private static Map<String, Object> moment(LocalBackend b, Map<String, Object> body) {
        return b.find("moments", "id", body.get("contentId"));
    }

    static void register(LocalBackend b) {
        b.register("/shop/moment/queryList.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            String community = str(body.get("communityId"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> moment : b.table("moments")) {
                boolean mine = str(moment.get("accountId")).equals(str(account.get("id")));
                boolean here = str(moment.get("communityId")).equals(community);
                boolean shown;
                if ("true".equals(str(body.get("mineMoment")))) {
                    shown = mine;
                } else if ("true".equals(str(body.get("mineRelate")))) {
                    shown = relatedTo(moment, account.get("id"));
                } else {
                    shown = here || !"true".equals(str(body.get("onlyCurrent"))) && !Boolean.TRUE.equals(moment.get("onlyIn"));
                }
                if (shown) {
                    list.add(view(moment, account));
                }
            }
            list.sort((x, y) -> Long.compare(((Number) y.get("createTime")).longValue(), ((Number) x.get("createTime")).longValue()));
            return page(list, body);
        });
        b.register("/shop/moment/saveOrUpdate.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            List<?> images = body.get("imageList") instanceof List ? (List<?>) body.get("imageList") : new ArrayList<>();
            if (str(body.get("content")).trim().isEmpty() && images.isEmpty()) {
                return fail("内容不能为空");
            }
            Map<String, Object> moment = new LinkedHashMap<>();
            moment.put("id", String.valueOf(b.nextId()));
            moment.put("accountId", account.get("id"));
            moment.put("accountName", account.get("account"));
            moment.put("headImage", account.get("headImage"));
            moment.put("communityId", body.get("communityId"));
            moment.put("communityName", body.get("communityName"));
            moment.put("content", str(body.get("content")));
            moment.put("imageList", new ArrayList<>(images));
            moment.put("onlyIn", "true".equals(str(body.get("onlyIn"))));
            moment.put("createTime", System.currentTimeMillis());
            b.table("moments").add(moment);
            return ok(null);
        });
        b.register("/shop/moment/commentList.do", (body, account) -> {
            Map<String, Object> moment = moment(b, body);
            return moment == null ? fail("动态不存在") : page(comments(moment), body);
        });
        b.register("/shop/moment/addComment.do", (body, account) -> {
            Map<String, Object> moment = moment(b, body);
            if (account == null || moment == null || str(body.get("content")).trim().isEmpty()) {
                return account == null ? expired() : fail("评论失败");
            }
            Map<String, Object> comment = new LinkedHashMap<>();
            comment.put("accountId", account.get("id"));
            comment.put("accountName", account.get("account"));
            comment.put("headImage", account.get("headImage"));
            comment.put("content", body.get("content"));
            comment.put("createTime", System.currentTimeMillis());
            list(moment, "comments").add(comment);
            return ok(null);
        });
        for (boolean like : new boolean[]{true, false}) {
            b.register(like ? "/shop/moment/like.do" : "/shop/moment/unLike.do", (body, account) -> {
                Map<String, Object> moment = moment(b, body);
                if (account == null || moment == null) {
                    return account == null ? expired() : fail("动态不存在");
                }
                List<Object> likes = list(moment, "likes");
                likes.remove(str(account.get("id")));
                if (like) {
                    likes.add(str(account.get("id")));
                }
                return ok(null);
            });
        }
        b.register("/shop/moment/delete.do", (body, account) ->
                b.deleteOwned("moments", body, account, "只能删除自己的动态"));
    }
}
