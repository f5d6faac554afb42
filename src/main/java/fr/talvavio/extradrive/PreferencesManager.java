/*
 * Persists login credentials, tokens, a logged-in flag and two string maps in the private
 * "AppLogin" SharedPreferences file. Every setter writes through one shared Editor and commits
 * synchronously, so each value is on disk when the call returns. The getters read the same
 * preferences and return "", false or an empty map when nothing is stored. The two maps are saved
 * as JSON text and parsed back key by key.
 */
package fr.talvavio.extradrive;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class PreferencesManager {

    private static String TAG = PreferencesManager.class.getSimpleName();
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context context;
    int state = 0;

    public PreferencesManager(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("AppLogin", Context.MODE_PRIVATE);
        // One Editor is created here and reused by every setter. Each commit flushes only the
        // change made just before it.
        editor = prefs.edit();
    }

    public void setEmail(String email){
        editor.putString("email", email);
        editor.commit();
    }

    public String getEmail(){
        // Returns "" both when no email was saved and when an empty string was saved; callers
        // cannot tell the two apart.
        return prefs.getString("email", "");
    }

    public void setPassword(String password){
        editor.putString("password", password);
        editor.commit();
    }

    public String getPassword(){
        return prefs.getString("password", "");
    }

    public void setIdToken(String idToken){
        editor.putString("IdToken", idToken);
        editor.commit();
    }

    public String getIdToken(){
        return prefs.getString("IdToken", "");
    }

    public void setUid(String uid){
        editor.putString("uid", uid);
        editor.commit();
    }

    public String getUid(){
        return prefs.getString("uid", "");
    }

    public void setLoggedIn(boolean isLoggedIn){
        editor.putBoolean("isLoggedIn", isLoggedIn);
        editor.commit();
    }

    public boolean isLoggedIn(){
        return prefs.getBoolean("isLoggedIn", false);
    }

    public void setUserStatic(HashMap<String, String> userStatic){
        // The whole map is stored as one JSON string, so each call replaces the previous map
        // rather than merging into it.
        JSONObject jsonObj = new JSONObject(userStatic);
        editor.putString("userStatic", jsonObj.toString());
        editor.commit();
    }

    public HashMap<String, String> getUserStatic(){
        HashMap<String, String> outMap = new HashMap();
        String jsonString = prefs.getString("userStatic", "");
        try {
            // With nothing stored, the default "" fails to parse. The exception is caught and an
            // empty map is returned.
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> keysItr = jsonObject.keys();
            while(keysItr.hasNext()) {
                String key = keysItr.next();
                // getString converts non-string JSON values to their text, so every value comes
                // back as a String.
                String value = jsonObject.getString(key);
                outMap.put(key, value);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return outMap;
    }

    public void setScoreStatic(HashMap<String, String> scoreStatic){
        // Same scheme as setUserStatic, under the "scoreStatic" key.
        JSONObject jsonObj = new JSONObject(scoreStatic);
        editor.putString("scoreStatic", jsonObj.toString());
        editor.commit();
    }

    public HashMap<String, String> getScoreStatic(){
        HashMap<String, String> outMap = new HashMap();
        String jsonString = prefs.getString("scoreStatic", "");
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> keysItr = jsonObject.keys();
            while(keysItr.hasNext()) {
                String key = keysItr.next();
                String value = jsonObject.getString(key);
                outMap.put(key, value);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return outMap;
    }
}
