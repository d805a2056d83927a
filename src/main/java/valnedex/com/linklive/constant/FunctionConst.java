/*
 * Resource ids for two lists of icon and label pairs, plus integer codes that identify each
 * function item. Icons and labels sit in parallel arrays read by index, so position i of an icon
 * array pairs with position i of its text array.
 */
package valnedex.com.linklive.constant;

import valnedex.com.linklive.R;

/**
 * 功能和生活服务的图标文字
 */
public class FunctionConst {

    /**
     * Nine entries, matched one-to-one with the nine in FUNC_TEXTS. Changing the order or count of
     * one array without the other mislabels every later item.
     */
    public static final int[] FUNC_ICONS = {R.drawable.music,
            R.drawable.building_mange,
            R.drawable.maintain,
            R.drawable.recharge,
            R.drawable.tag,
            R.drawable.door,
            R.drawable.car,
            R.drawable.visitor,
            R.drawable.face_id};

    public static final int[] FUNC_TEXTS = {R.string.wechat_list,
            R.string.wuye_manager,
            R.string.bill_manager,
            R.string.funry_money,
            R.string.express_manager,
            R.string.my_key,
            R.string.my_car_manager,
            R.string.visitor_passws,
            R.string.add_face_passport_
    };

    /**
     * Eight entries, index-aligned with the eight in LIFE_SERVICE_TEXT.
     */
    public static final int[] LIFE_SERVICE_ICON = {R.drawable.news,
            R.drawable.cloud_pay,
            R.drawable.bargain,
            R.drawable.calendar,
            R.drawable.shop,
            R.drawable.group_buy,
            R.drawable.station_let,
            R.drawable.news_more};

    public static final int[] LIFE_SERVICE_TEXT = {R.string.news_information,
            R.string.cloud_purse,
            R.string.commodity_activity,
            R.string.activity_top,
            R.string.supermarket_order_manager,
            R.string.group_purchase,
            R.string.station_fragment_manager,
            R.string.news_more};

    /**
     * 功能项
     */
    public @interface ServiceItem {

        /**
         * Members of an annotation type are implicitly public static final, so these are plain int
         * constants covering 1 through 9 with no gaps, listed out of numeric order.
         */
        int VISITOR_SERVICE = 0x04;

        int EXPRESS_SERVICE = 0x05;

        int VEHICLE_SERVICE = 0x06;

        int FACE_REGISTER_SERVICE = 0x07;

        int WU_YE_MANAGER = 0x08;

        int MY_KEYS_SERVICE = 0x09;

        int DOOR_SERVICE = 0x01;

        int REPAIR_SERVICE = 0x02;

        int ONLINE_CHARGE = 0x03;
    }
}
