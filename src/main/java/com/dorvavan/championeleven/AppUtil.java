/*
 * Static helpers: a cached debuggable-flag check, a keyguard check, a SharedPreferences slot
 * holding one user string, and a pair that turns a Serializable object into a URL-encoded string
 * and back. serialize and deSerialization are inverses, because ISO-8859-1 maps every byte to
 * exactly one character and URL encoding preserves those characters.
 */
package com.dorvavan.championeleven;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class AppUtil {

    /**
     * -1 means not yet computed. After that it holds 1 for a debuggable build and 0 otherwise.
     */
    private static int sIsDebugMode = -1;

    public static boolean isDebugMode(Context context) {
        // The first call caches the answer for the process, so later calls ignore their context
        // argument.
        if (sIsDebugMode == -1) {
            sIsDebugMode = (context.getApplicationInfo() != null && (ApplicationInfo.FLAG_DEBUGGABLE & context.getApplicationInfo().flags) != 0) ? 1 : 0;
        }
        return sIsDebugMode == 1;
    }

    public static boolean checkPasswordToUnLock(Context mContext){
        KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        // True when a PIN, pattern or password lock is set on the device.
        if (keyguardManager.isKeyguardSecure()) {//判断是否设置了安全锁
            return true;
        }
        return false;
    }

    private static boolean isSecured(Context mContext) {
        boolean result = false;
        try {
            Class<?> lockPatternClass = Class.forName("com.android.internal.widget.LockPatternUtils");
            Object lockPatternObject = lockPatternClass.getConstructor(Context.class).newInstance(mContext.getApplicationContext());
            Method method = lockPatternClass.getMethod("isSecure");
            result = (boolean) method.invoke(lockPatternObject);
        } catch (Exception e) {}
        return result;
    }

    /**
     * commit writes synchronously before returning. Each call overwrites the previously stored
     * string.
     */
    public static void  saveFirebaseUser(String str,Context mContext){
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("mFirebaseUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("user",str);
        editor.commit();
    }
    public static String getFirebaseUser(Context mContext){
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("mFirebaseUser", Context.MODE_PRIVATE);
        return sharedPreferences.getString("user","");
    }

    public static String serialize(Object obj) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(obj);
        // Each byte 0–255 becomes one char, so nothing is lost; e.g. byte 0xAC becomes U+00AC,
        // which URL encoding then writes as "%C2%AC".
        String serStr = byteArrayOutputStream.toString("ISO-8859-1");
        serStr = URLEncoder.encode(serStr, "UTF-8");
        objectOutputStream.close();
        byteArrayOutputStream.close();
        return serStr;
    }


    public static Object deSerialization(String str) throws IOException, ClassNotFoundException {
        String redStr = URLDecoder.decode(str, "UTF-8");
        // Reverses serialize: it URL-decodes, then maps each char back to a single byte through
        // ISO-8859-1 before reading.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(redStr.getBytes("ISO-8859-1"));
        ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
        // Throws ClassNotFoundException if the stream names a class this app cannot load.
        Object object = objectInputStream.readObject();
        objectInputStream.close();
        byteArrayInputStream.close();
        return object;
    }
}
