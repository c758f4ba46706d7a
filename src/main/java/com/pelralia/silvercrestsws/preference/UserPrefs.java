/*
 * Reads and writes the login username and password in the app-private SharedPreferences file
 * "SilverCrest", opening that file again through the held Context on every call. The setters use
 * commit, which writes the change before returning.
 */
package com.pelralia.silvercrestsws.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelralia.droid.util.StringUtils;

public class UserPrefs {
    
    private Context context;
    
    public UserPrefs(Context context){
        this.context = context;
    }
    
    public String getUsername(){
        // Returns null when no username has been stored yet.
        SharedPreferences sp = context.getSharedPreferences("SilverCrest", Context.MODE_PRIVATE);
        return sp.getString("username", null);
    }
    
    public void setUsername(String username){
        SharedPreferences sp = context.getSharedPreferences("SilverCrest", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("username", username);
        editor.commit();
    }
    
    public String getPassword(){
        SharedPreferences sp = context.getSharedPreferences("SilverCrest", Context.MODE_PRIVATE);
        // Returns the stored string exactly as setPassword wrote it, so it holds the
        // StringUtils.encode output, not the text originally passed in.
        return sp.getString("password", null);
    }
    
    public void setPassword(String password){
        SharedPreferences sp = context.getSharedPreferences("SilverCrest", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("password", StringUtils.encode(password));
        editor.commit();
    }
    
}
