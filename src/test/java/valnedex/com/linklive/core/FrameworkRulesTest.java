/*
 * Checks the shared request rules: how JacksonUtil parses an HttpResponse, the defaults
 * ParamBuilder takes from PreferencesManager, objects stored in preferences, and how
 * HttpService.resolveUrl rewrites a URL when the SERVER_PROPERTY system property is set. tearDown
 * clears that property so the rewrite does not reach later tests.
 */
package valnedex.com.linklive.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valnedex.com.linklive.bean.AccountData;
import valnedex.com.linklive.bean.HttpResponse;
import valnedex.com.linklive.constant.CodeConst;
import valnedex.com.linklive.core.http.HttpService;
import valnedex.com.linklive.core.preference.PreferencesManager;
import valnedex.com.linklive.http.ParamBuilder;
import valnedex.com.linklive.utils.JacksonUtil;

/**
 * The rules every request rests on: the reply envelope, the default request attributes, the
 * stored objects and the linklive.server rewrite.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkRulesTest {

    private final PreferencesManager mPrefs = PreferencesManager.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        System.clearProperty(HttpService.SERVER_PROPERTY);
    }

    @Test
    public void replyCodesTellSuccessFromExpiry() throws Exception {
        HttpResponse ok = JacksonUtil.readValue(
                "{\"code\":\"0000\",\"data\":[1],\"currentPage\":1,\"totalPage\":2,\"extra\":true}", HttpResponse.class);
        assertTrue(ok.isSuccess());
        assertEquals(2, ok.getTotalPage().intValue());

        HttpResponse expired = JacksonUtil.readValue("{\"code\":\"0007\",\"msg\":\"expired\"}", HttpResponse.class);
        assertFalse(expired.isSuccess());
        // Code 0007 is not a success and equals CodeConst.CODE_LOGIN_EXPIRE.
        assertEquals(CodeConst.CODE_LOGIN_EXPIRE, expired.getCode());

        // A reply with no code is not a success.
        assertFalse(JacksonUtil.readValue("{\"msg\":\"no code\"}", HttpResponse.class).isSuccess());
    }

    @Test
    public void paramsStartWithCommunityAndTokenOrEmpty() throws Exception {
        JSONObject empty = new JSONObject(ParamBuilder.newInstance(mPrefs).toString());
        // With nothing stored, the three fields are present as empty strings; JSONObject.getString
        // would throw if any were missing.
        assertEquals("", empty.getString("communityId"));
        assertEquals("", empty.getString("communityName"));
        assertEquals("", empty.getString("accessToken"));

        mPrefs.put("commnunity_id", "c1");
        mPrefs.put("access_token", "t");
        JSONObject param = new JSONObject(ParamBuilder.newInstance(mPrefs)
                .addAttribute("communityId", "c2").addAttribute("page", 1).toString());
        // addAttribute replaces the stored community c1 with c2, while the token t still comes
        // from preferences and page stays an int.
        assertEquals("c2", param.getString("communityId"));
        assertEquals("t", param.getString("accessToken"));
        assertEquals(1, param.getInt("page"));
    }

    @Test
    public void storedObjectsReadBackAndClear() {
        AccountData account = new AccountData();
        account.setId("a1");
        mPrefs.writeObject("account_data", account);
        assertEquals("a1", ((AccountData) mPrefs.readObject("account_data")).getId());

        mPrefs.put("account_data", "");
        // An empty stored string reads back as null.
        assertNull(mPrefs.readObject("account_data"));
        mPrefs.writeObject("recent_use0", account);
        // Writing null clears the key.
        mPrefs.writeObject("recent_use0", null);
        assertNull(mPrefs.readObject("recent_use0"));
        assertNull(mPrefs.readObject("never_written"));
    }

    @Test
    public void serverSettingKeepsPathAndQuery() {
        String url = "https://api.service.example/property/qiniu/getToken.do?type=0";
        System.clearProperty(HttpService.SERVER_PROPERTY);
        // With the property unset, the URL comes back unchanged.
        assertEquals(url, HttpService.resolveUrl(url));
        System.setProperty(HttpService.SERVER_PROPERTY, "http://127.0.0.1:8090");
        // With it set, scheme, host and port come from the property while the path
        // /property/qiniu/getToken.do and the query type=0 are kept.
        assertEquals("http://127.0.0.1:8090/property/qiniu/getToken.do?type=0", HttpService.resolveUrl(url));
        // A URL with no path gives the server followed by a single slash.
        assertEquals("http://127.0.0.1:8090/", HttpService.resolveUrl("http://img.cdn.example"));
    }
}
