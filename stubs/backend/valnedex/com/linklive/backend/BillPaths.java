/*
 * Part of the local backend (stand-in for the app's server): fees, bills and payment orders.
 * Bills belong to rooms; a resident sees the bills of the rooms of their accepted keys. Orders
 * and payment requests are recorded with their amounts, and nothing here marks a bill paid: the
 * payment platforms that would confirm a payment are not part of this backend.
 */
package valnedex.com.linklive.backend;

import static valnedex.com.linklive.backend.LocalBackend.expired;
import static valnedex.com.linklive.backend.LocalBackend.fail;
import static valnedex.com.linklive.backend.LocalBackend.ok;
import static valnedex.com.linklive.backend.LocalBackend.page;
import static valnedex.com.linklive.backend.LocalBackend.str;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class BillPaths {

    private BillPaths() {
    }

    private static Set<String> roomsOf(LocalBackend b, Map<String, Object> account) {
        Set<String> rooms = new HashSet<>();
        for (Map<String, Object> key : KeyPaths.keysOf(b, account)) {
            if ("1".equals(str(key.get("accepted")))) {
                rooms.add(str(key.get("roomId")));
            }
        }
        return rooms;
    }

    private static List<Map<String, Object>> billsOf(LocalBackend b, Map<String, Object> account, String state) {
        Set<String> rooms = roomsOf(b, account);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> bill : b.table("bills")) {
            if (rooms.contains(str(bill.get("roomId"))) && state.equals(str(bill.get("state")))) {
                list.add(bill);
            }
        }
        list.sort((x, y) -> str(y.get("createTime")).compareTo(str(x.get("createTime"))));
        return list;
    }

    /** The caller's unpaid bills among the ids, or null when one of them is not. */
    private static List<Map<String, Object>> unpaid(LocalBackend b, Map<String, Object> account, Object ids) {
        List<Map<String, Object>> bills = new ArrayList<>();
        List<Map<String, Object>> own = billsOf(b, account, "0");
        for (Object id : (List<?>) ids) {
            Map<String, Object> bill = b.find("bills", "id", id);
            if (bill == null || !own.contains(bill)) {
                return null;
            }
            bills.add(bill);
        }
        return bills.isEmpty() ? null : bills;
    }

    /** A payment request for the bills, recorded as waiting for the platform. */
    private static Map<String, Object> billPayment(LocalBackend b, Map<String, Object> account, List<Map<String, Object>> bills, String platform) {
        BigDecimal total = BigDecimal.ZERO;
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> bill : bills) {
            total = total.add(new BigDecimal(str(bill.get("totalFee"))));
            ids.add(bill.get("id"));
        }
        return payment(b, account, "billIds", ids, total.setScale(2, RoundingMode.HALF_UP).toPlainString(), platform);
    }

    private static Map<String, Object> payment(LocalBackend b, Map<String, Object> account, String idsField,
                                               List<Object> ids, Object amount, String platform) {
        Map<String, Object> payment = new LinkedHashMap<>();
        payment.put("id", UUID.randomUUID().toString().replace("-", ""));
        payment.put("accountId", account.get("id"));
        payment.put(idsField, ids);
        payment.put("amount", amount);
        payment.put("platform", platform);
        payment.put("state", "waiting");
        b.table("payments").add(payment);
        return payment;
    }

    /** What the Alipay SDK is handed to pay the payment. */
    private static String alipayOrder(Map<String, Object> payment, String subject) {
        // Unlike the order string Alipay's app-pay SDK takes, this one has no sign or sign_type
        // and carries out_trade_no, total_amount and subject as plain parameters instead of inside
        // biz_content, with app_id fixed to local.
        return "app_id=local&method=alipay.trade.app.pay&out_trade_no=" + payment.get("id")
                + "&total_amount=" + payment.get("amount") + "&subject=" + subject;
    }

    /** What the WeChat SDK's pay request is filled from. */
    private static Map<String, Object> weChatRequest(Map<String, Object> payment) {
        Map<String, Object> req = new LinkedHashMap<>();
        // Here appid and partnerid are the fixed text local and sign is the fixed text unsigned,
        // whereas a WeChat pay request carries the merchant's app id, merchant id and a signature
        // computed over these fields.
        req.put("appid", "local");
        req.put("partnerid", "local");
        req.put("prepayid", payment.get("id"));
        req.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
        req.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        req.put("package", "Sign=WXPay");
        req.put("sign", "unsigned");
        return req;
    }

    static void register(LocalBackend b) {
        b.register("/property/fee/feeList.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            List<Map<String, Object>> unpaid = billsOf(b, account, "0");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> fee : HomePaths.ofCommunity(b, "fees", body)) {
                int count = 0;
                for (Map<String, Object> bill : unpaid) {
                    count += str(bill.get("feeCode")).equals(str(fee.get("code"))) ? 1 : 0;
                }
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("code", fee.get("code"));
                item.put("count", count);
                item.put("prepay", fee.get("prepay"));
                list.add(item);
            }
            return ok(list);
        });
        b.register("/property/feeConfig/queryList.do", (body, account) -> {
            List<Map<String, Object>> list = HomePaths.ofCommunity(b, "feeConfigs", body);
            list.sort((x, y) -> Integer.compare(Integer.parseInt(str(x.get("monthCount"))), Integer.parseInt(str(y.get("monthCount")))));
            return ok(list);
        });
        b.register("/property/billCollection/queryList.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            List<Map<String, Object>> list = new ArrayList<>();
            SimpleDateFormat lenient = new SimpleDateFormat("yyyy-M-d H:m:s", Locale.CHINA);
            SimpleDateFormat padded = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            for (Map<String, Object> bill : billsOf(b, account, str(body.get("state")))) {
                try {
                    long time = padded.parse(str(bill.get("createTime"))).getTime();
                    if (body.containsKey("startTime") && time < lenient.parse(str(body.get("startTime"))).getTime()
                            || body.containsKey("endTime") && time > lenient.parse(str(body.get("endTime"))).getTime()) {
                        continue;
                    }
                } catch (ParseException e) {
                    return fail("时间格式不正确");
                }
                list.add(bill);
            }
            return page(list, body);
        });
        b.register("/property/billCollection/confirmOrder.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            Map<String, Object> config = b.find("feeConfigs", "id", body.get("feeConfigId"));
            Map<String, Object> room = b.find("rooms", "id", body.get("roomId"));
            if (config == null || room == null || !roomsOf(b, account).contains(str(room.get("id")))) {
                return fail("生成订单失败");
            }
            BigDecimal amount = new BigDecimal(str(room.get("feeValue"))).multiply(new BigDecimal(str(room.get("area"))))
                    .multiply(new BigDecimal(str(config.get("monthCount"))));
            String discountValue = str(config.get("discountValue"));
            String discount = str(config.get("discount"));
            if (!discountValue.isEmpty() && new BigDecimal(discountValue).signum() > 0) {
                amount = amount.subtract(new BigDecimal(discountValue));
            } else if (!discount.isEmpty()) {
                amount = amount.multiply(new BigDecimal(discount)).divide(BigDecimal.TEN);
            }
            Map<String, Object> order = new LinkedHashMap<>();
            order.put("id", String.valueOf(b.nextId()));
            order.put("accountId", account.get("id"));
            order.put("roomId", room.get("id"));
            order.put("feeCode", "1"); // the property fee, the only one prepaid by plan
            order.put("monthCount", config.get("monthCount"));
            // Rounded as the app's DecimalFormat shows the total.
            order.put("amount", amount.setScale(2, RoundingMode.HALF_EVEN).toPlainString());
            order.put("state", "waiting");
            b.table("prepayOrders").add(order);
            return ok(null);
        });
        b.register("/pay/alipay/payBillOrder.do", (body, account) -> {
            List<Map<String, Object>> bills = account == null ? null : unpaid(b, account, body.get("idList"));
            if (bills == null) {
                return account == null ? expired() : fail("账单不存在或已缴");
            }
            return ok(alipayOrder(billPayment(b, account, bills, "alipay"), "物业账单"));
        });
        b.register("/pay/wxpay/payBillOrder.do", (body, account) -> {
            List<Map<String, Object>> bills = account == null ? null : unpaid(b, account, body.get("idList"));
            if (bills == null) {
                return account == null ? expired() : fail("账单不存在或已缴");
            }
            return ok(weChatRequest(billPayment(b, account, bills, "wxpay")));
        });
        for (String platform : new String[]{"alipay", "wxpay"}) {
            b.register("/pay/" + platform + "/payCommodityOrder.do", (body, account) -> {
                if (account == null) {
                    return expired();
                }
                // Shop orders are made by the shop's pages; here they are only paid.
                Map<String, Object> order = b.find("commodityOrders", "id", body.get("orderId"));
                if (order == null || !str(order.get("accountId")).equals(str(account.get("id")))
                        || !"waiting".equals(order.get("state"))) {
                    return fail("订单不存在或已支付");
                }
                List<Object> ids = new ArrayList<>();
                ids.add(order.get("id"));
                Map<String, Object> payment = payment(b, account, "orderIds", ids, order.get("amount"), platform);
                return ok("alipay".equals(platform) ? alipayOrder(payment, "团购订单") : weChatRequest(payment));
            });
        }
        b.register("/pay/ceb/v2/getPayUrl.do", (body, account) -> {
            if (account == null) {
                return expired();
            }
            BigDecimal amount = BigDecimal.ZERO;
            for (Map<String, Object> order : b.table("prepayOrders")) {
                if (str(order.get("accountId")).equals(str(account.get("id"))) && "waiting".equals(order.get("state"))
                        && str(order.get("feeCode")).equals(str(body.get("feeCode")))) {
                    amount = new BigDecimal(str(order.get("amount")));
                }
            }
            for (Map<String, Object> bill : billsOf(b, account, "0")) {
                if (str(bill.get("feeCode")).equals(str(body.get("feeCode")))) {
                    amount = amount.add(new BigDecimal(str(bill.get("totalFee"))));
                }
            }
            return ok(b.getOrigin() + "/linklive/mobile/cashier.html?feeCode=" + str(body.get("feeCode"))
                    + "&amount=" + amount.setScale(2, RoundingMode.HALF_UP).toPlainString());
        });
    }
}
