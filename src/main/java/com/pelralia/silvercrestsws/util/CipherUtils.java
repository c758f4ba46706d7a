/*
 * Formats four-byte IPv4 addresses as dotted text and wraps the Crypto class for AES in CBC mode
 * with PKCS5 padding, keyed by a string.
 */
package com.pelralia.silvercrestsws.util;

import com.pelralia.droid.net.Crypto;

import java.io.UnsupportedEncodingException;

public final class CipherUtils {
    
    /**
     * Returns null unless data is non-null and exactly four bytes long; each byte is masked to
     * 0..255, so (byte)0xC0 prints as 192 rather than -64.
     */
    public static String formatIpAddress(byte[] data){
        String ip = null;
        if(data != null && data.length == 4){
            StringBuilder sb = new StringBuilder();
            for(int i=0;i<4;i++){
                int b = data[i] & 0xff;
                sb.append(b);
                if(i != 3){
                    sb.append(".");
                }
            }
            ip = sb.toString();
        }
        return ip;
    }
    
    public static byte[] encryptAes(byte[] raw, String key){
        byte[] ret = null;
        Crypto aes = new Crypto("AES", "CBC/PKCS5Padding");
        try{
            // The key's UTF-8 bytes are passed as both the second and the third argument; ret
            // stays null only if UTF-8 is unavailable, and every Java platform must support it.
            ret = aes.encrypt(raw, key.getBytes("UTF-8"), key.getBytes("UTF-8"));
        }catch(UnsupportedEncodingException e){}
        return ret;
    }
    
    public static byte[] decryptAes(byte[] raw, String key){
        byte[] ret = null;
        Crypto aes = new Crypto("AES", "CBC/PKCS5Padding");
        try{
            ret = aes.decrypt(raw, key.getBytes("UTF-8"), key.getBytes("UTF-8"));
        }catch(UnsupportedEncodingException e){}
        return ret;
    }
}
