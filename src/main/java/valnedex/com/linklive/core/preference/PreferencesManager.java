/*
 * Wraps one private SharedPreferences file, named by PreferenceConst.SHARED_PREFERENCES_KEY,
 * behind a singleton tied to the application context. Strings, booleans and ints are read with
 * caller-supplied defaults and written with a synchronous commit. Objects go through writeObject,
 * which Java-serializes them and Base64-encodes the bytes into a string entry, and readObject
 * reverses that.
 */
package valnedex.com.linklive.core.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import valnedex.com.linklive.constant.PreferenceConst;

/**
 * 全局的SharedPreference，对象以序列化后的Base64字符串保存
 **/
public class PreferencesManager {

    private static PreferencesManager sInstance;
    private final Context mContext;
    private final SharedPreferences mPreferences;

    public static synchronized PreferencesManager getInstance(Context context) {
        // The instance keeps only the application context, so the static field never holds an
        // Activity. A different application context replaces the instance.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new PreferencesManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private PreferencesManager(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(PreferenceConst.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    public String get(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public boolean get(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public int get(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public void put(String key, String value) {
        // commit writes synchronously before returning, so a read right after sees the value, at
        // the cost of disk work on the calling thread.
        mPreferences.edit().putString(key, value).commit();
    }

    public void put(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    public void put(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    /**
     * 读取writeObject保存的对象，没有保存或已清空（例如put(key, "")）时返回null
     */
    public Object readObject(String key) {
        String text = mPreferences.getString(key, "");
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * 保存可序列化的对象，value为null时清空
     */
    public void writeObject(String key, Object value) {
        if (value == null) {
            put(key, "");
            return;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(buffer)) {
            out.writeObject(value);
        } catch (IOException e) {
            // A value that cannot be serialized surfaces as IllegalArgumentException, and nothing
            // is stored for the key.
            throw new IllegalArgumentException(e);
        }
        // Base64.DEFAULT inserts line breaks into long output; the Base64.DEFAULT decode in
        // readObject accepts them.
        put(key, Base64.encodeToString(buffer.toByteArray(), Base64.DEFAULT));
    }
}
