/*
 * Fetches the key list from the property server. The request body comes from a ParamBuilder, by
 * default one seeded from preferences, and is posted with HttpService. The reply is parsed into an
 * HttpResponse whose data list is converted element by element into Key objects.
 */
package valnedex.com.linklive.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.bean.Key;
import valnedex.com.linklive.core.http.HttpService;
import valnedex.com.linklive.core.preference.PreferencesManager;
import valnedex.com.linklive.http.ParamBuilder;

public class HttpUtil {

    //获取密钥列表
    public static List<Key> httpRequestKeyList(HttpService httpService, PreferencesManager preferencesManager) {
        return httpRequestKeyList(httpService, ParamBuilder.newInstance(preferencesManager));
    }

    public static List<Key> httpRequestKeyList(HttpService httpService, ParamBuilder paramBuilder) {
        List<Key> result = new ArrayList<>();
        try {
            String jsonResult = httpService.post(
                    "https://api.property.example/property/key/keyList.do", paramBuilder.toString());
            HttpResponse httpResponse = JacksonUtil.readValue(jsonResult, HttpResponse.class);
            // An unsuccessful response or an IOException yields an empty list rather than null, so
            // callers can iterate the result without checks.
            if (httpResponse.isSuccess()) {
                List<?> list = (List<?>) httpResponse.getData();
                for (int i = 0; i < list.size(); i++) {
                    Key key = JacksonUtil.convertValue(list.get(i), Key.class);
                    result.add(key);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
