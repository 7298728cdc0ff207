/*
 * Performs HTTP GET, POST and DELETE for the app and keeps a file cache of GET replies on external
 * storage. executeHttpGet reads the whole body and, on success, writes it to a cache file named
 * from the URL. getJsonFromUrl and getJsonArrayFromUrl call it first, fall back to
 * HttpGetFromCache when the network gives null, and then parse the text. POST and DELETE skip the
 * cache and return a JSONObject only for status 200. getPic copies a remote file to a given path.
 * Every method blocks the calling thread and signals failure with null instead of throwing.
 */
package com.valvovo.memory.net;

import android.util.Log;

import com.valvovo.memory.tools.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP请求,含网络和缓存
 */
public class HttpReq {
    
    public static String executeHttpGet(String url) {
        HttpURLConnection conn = null;
        InputStreamReader in = null;
        String result = null;
        
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn != null) {
                // Only the connect timeout is set here, at 2000 ms. Reading the body uses the
                // connection's default.
                conn.setConnectTimeout(2000);
                in = new InputStreamReader(conn.getInputStream());
                final BufferedReader br = new BufferedReader(in);
                final StringBuffer info = new StringBuffer();
                // readLine strips line endings, so lines are joined with no separator. JSON still
                // parses, but multi-line text loses its breaks.
                for (String line = null; (line = br.readLine()) != null;) {
                    info.append(line);
                }
                // Assigned only after the full body is read, so an exception mid-read leaves null
                // and nothing is cached.
                result = info.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // Each successful read overwrites the cache file for that exact URL, so the cache holds
        // the newest reply.
        if (result != null) {
            HttpPutIntoCache(result, url);
        }
        return result;
    }
    
    /**
     * HTTP POST
     * @param url
     * @param param
     */
    public static JSONObject executeHttpPost(String url, List param) {
        JSONObject result = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost request = new HttpPost(url);
            request.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
            HttpResponse response = httpClient.execute(request);
            
            int state = response.getStatusLine().getStatusCode();
            // Any status other than 200 returns null, even when a body came back.
            if (state == HttpStatus.SC_OK) {
                String retSrc = EntityUtils.toString(response.getEntity());
                // The reply must be a JSON object. An array body throws, the exception is caught,
                // and the result is null.
                result = new JSONObject(retSrc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * HTTP DEL
     * @param url
     */
    public static JSONObject executeHttpDel(String url) {
        JSONObject result = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpDelete request = new HttpDelete(url);
            HttpResponse response = httpClient.execute(request);
            
            int state = response.getStatusLine().getStatusCode();
            if (state == HttpStatus.SC_OK) {
                String retSrc = EntityUtils.toString(response.getEntity());
                Log.d("http del test:", retSrc + "");
                result = new JSONObject(retSrc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * 通过JSON API获取文本
     * 
     * @param url
     * @return
     * 
     */
    public static JSONObject getJsonFromUrl(String url) {
        JSONObject jsonOut = null;

        // Falls back to the cache only when the network gives no text. If the network returns text
        // that is not a JSON object, the cache is not tried and null is returned.
        String html = executeHttpGet(url);
        if (html == null) {
            html = HttpGetFromCache(url);
            if (html == null) {
                return null;
            }
        }
        try {
            jsonOut = new JSONObject(html);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonOut;
    }
    
    /**
     * 通过JSON API获取文本
     * 
     * @param url
     * @return
     * 
     */
    public static JSONArray getJsonArrayFromUrl(String url) {
        // Mirrors getJsonFromUrl for array replies. Null from both the network and the cache gives
        // null without a parse attempt.
        String html = executeHttpGet(url);
        if (html == null) {
            html = HttpGetFromCache(url);
        }
        JSONArray jsonOut = null;
        try {
            jsonOut = html == null ? null : new JSONArray(html);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonOut;
    }
    
    /**
     * （同步方法）根据图片远程URL下载图片到本地
     * @param imageUrl
     */
    public static String getPic(String imageUrl, String filenpath) {
        Log.d("in HttpReq", "will load " + imageUrl);
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL myFileURL = new URL(imageUrl);
            HttpURLConnection conn = (HttpURLConnection) myFileURL
                    .openConnection();
            // Allows 8000 ms to connect, four times the 2000 ms used for JSON GETs.
            conn.setConnectTimeout(8000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            
            is = conn.getInputStream();
            fos = new FileOutputStream(filenpath);
            int len = 0;
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Signals failure by returning null. A partial download may already have been written
            // at that path.
            filenpath = null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return filenpath;
    }
    
    /**
     * 从文件系统缓存获取JSON数据(http get按JSON_URL缓存到文件系统)
     * 
     * @param url 完整的 JSON_API URL (http://...)
     * @return JSON数据的文本
     */
    static public String HttpGetFromCache(final String url) {
        String jsonStr = null;
        // Matches "quote" anywhere in the URL, query values included, so every like request sees a
        // cache miss.
        if (url.contains("quote")) {
            // quote 请求不读取缓存
            return null;
        }
        
        // The cache key is Tools.stringToMD5 of the whole URL, query included. The same path with
        // a different token or stamp therefore uses a separate file.
        final String filename = Tools.stringToMD5(url);
        if (filename == null) {
            return null;
        }
        
        // Must build the same path as HttpPutIntoCache, or stored replies are never found.
        final String filepath = android.os.Environment
                .getExternalStorageDirectory().getPath()
                + "/" + API.APP_HOMEDIR + "/cache/json/" + filename;
        File file = new File(filepath);
        if (!file.exists()) {
            return null;
        }
        
        try {
            FileInputStream fin = new FileInputStream(file);
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            jsonStr = EncodingUtils.getString(buffer, HTTP.UTF_8);
            fin.close();
        } catch (Exception e) {
            e.printStackTrace();
            jsonStr = null;
        }
        return jsonStr;
    }
    
    /**
     * 创建JSON缓存目录
     */
    public static void mkJsonCacheDir() {
        // mkdir creates only the last path element, so the three levels are made in order. Results
        // are ignored, so folders that already exist are fine.
        final String sd_path = android.os.Environment
                .getExternalStorageDirectory().getPath();
        File home_dir = new File(sd_path + "/" + API.APP_HOMEDIR);
        home_dir.mkdir();
        
        File cache_dir = new File(sd_path + "/" + API.APP_HOMEDIR + "/cache");
        cache_dir.mkdir();
        
        File json_dir = new File(sd_path + "/" + API.APP_HOMEDIR
                + "/cache/json");
        json_dir.mkdir();
    }
    
    /**
     * 将JSON URL数据存入文件系统缓存
     * 
     * @param result
     * @param url web json 接口 URL
     */
    static public void HttpPutIntoCache(final String result, final String url) {
        // Login and new-message-count replies are never cached. contains also matches these URLs
        // with any query string appended.
        if (url.contains(API.API_BASE + API.API_LOGIN) || url.contains(API.API_BASE + API.API_MSGNEWCOUNT)) {
            return;
        }
        final String filename = Tools.stringToMD5(url);
        if (filename == null) {
            return;
        }
        
        final String filepath = android.os.Environment
                .getExternalStorageDirectory().getPath()
                + "/" + API.APP_HOMEDIR + "/cache/json/" + filename;
        // Creates the folders before every write, so the first write on a fresh device can open
        // its file.
        HttpReq.mkJsonCacheDir();
        
        FileOutputStream fout = null;
        try {
            // Replaces any existing cache file for this URL rather than appending to it.
            fout = new FileOutputStream(filepath);
            final byte[] bytes = result.getBytes();
            fout.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
