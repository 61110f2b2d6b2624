/*
 * Sends blocking HTTP GET and POST requests with HttpURLConnection and reports the result to an
 * HttpHandler as a Map parsed from the JSON response body. isJson chooses how the parameters are
 * serialized: as a URL-encoded form string or as a JSON object. GET appends that text to the URL,
 * while POST writes it as the request body. A 200 response goes to handler.success and any other
 * status goes to handler.fail with the parsed error stream. Any exception goes to handler.fail
 * with a map from newError. Both request methods run on the calling thread.
 */
package com.lanbero.gamesdk.common.utils;

import android.support.annotation.Nullable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class HttpUtils {
    private static final String TAG = "Http-helper";

    
    /**
     * Reads the stream to its end in 1024-byte chunks, closes it, decodes the bytes with the
     * platform default charset and parses the text as JSON into a Map with Jackson. Any failure is
     * swallowed and gives null, so a handler can receive a null map. This covers a null stream
     * (getErrorStream may return null), an empty body and text that does not parse into a Map.
     */
    public static Map streamToMap(InputStream inputStream){
        try{
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = -1;
            
            while ((len = inputStream.read(buffer)) != -1){
                outStream.write(buffer, 0, len);
            }
            outStream.close();
            inputStream.close();
            
            byte[] data = outStream.toByteArray();

            String datastr = new String(data);
            Log.d(TAG, "JS datastr" + datastr);


            return new ObjectMapper().readValue(datastr, Map.class);
        }catch(Exception e){
        }
        return null;
    }

    /**
     * Builds "k1=v1&k2=v2". Only values are URL-encoded as UTF-8; keys are appended as they are.
     * A null value gives "key=". An empty map gives "". Any exception makes the whole result "".
     */
    private static String mapToQuery(Map<String, String> params) {
        try{
            StringBuilder sb = new StringBuilder();
            int i = 0;
    
            for (String key : params.keySet()) {
                if (i > 0) {
                    sb.append("&");
                }
                sb.append(String.format("%s=%s", key, URLEncoder.encode(params.get(key) == null ? "" : params.get(key), "utf-8")));
                i++;
            }

            return sb.toString();
        }catch(Exception e){}


        return "";
    }

    /**
     * Wraps the map in an org.json JSONObject, so every value is sent as a JSON string. Any
     * exception gives "".
     */
    private static String mapToJSONStr(Map<String, String> params){
        try{
            JSONObject json = new JSONObject(params);
            return json.toString();
        }catch(Exception e){}
        return "";
    }

    /**
     * Joins with "?" when the URL has none yet and with "&" otherwise. For example, "h/p" plus
     * "a=1" gives "h/p?a=1", and "h/p?x=2" gives "h/p?x=2&a=1". A null query returns the URL
     * unchanged, which postRequest relies on. An empty query still adds a trailing "?".
     */
    private static String resetUrlWithParams(String url, String query) {
        if (query == null) {
            return url;
        }

        return url + (url.indexOf("?") >= 0 ? "&" : "?") + query;
    }

    private static String getContentType(Boolean isJson) {
        return isJson ? "application/json; charset=utf-8"
                : "application/x-www-form-urlencoded;charset=utf-8";
    }

    /**
     * Builds the {errCode, errMsg} map that failure callbacks receive. A null code becomes 1001.
     */
    public static Map newError(String errMsg, @Nullable Number errCode) {
        Map error = new HashMap();
        error.put("errCode", errCode == null ? 1001 : errCode);
        error.put("errMsg", errMsg);
        return error;
    }

    /**
     * Here 0 stands for "no code" and becomes 1001, so a real code of 0 cannot be sent through
     * this overload.
     */
    public static Map newError(String errMsg, int errCode) {
        Map error = new HashMap();
        error.put("errCode", errCode == 0 ? 1001 : errCode);
        error.put("errMsg", errMsg);
        return error;
    }

    public static void getRequest(String url, Map<String, String> params, Boolean isJson, Number timeout, HttpHandler handler){
        try{
            // In JSON mode the JSON text goes into the query string without URL encoding. A null
            // isJson throws on unboxing, and the catch below reports that as a failure.
            String query = isJson ?  mapToJSONStr(params) : mapToQuery(params);
            String contentType = getContentType(isJson);
            String uri = resetUrlWithParams(url, query);
            // A null timeout gives 5000 ms. The same value limits both the connect and the read.
            int timeoutNum = timeout != null ? timeout.intValue() : 5000;
            URL realUrl = new URL(uri);
            HttpURLConnection conn = (HttpURLConnection)realUrl.openConnection();
            conn.setConnectTimeout(timeoutNum);
            conn.setReadTimeout(timeoutNum);

            conn.setUseCaches(true);

            // 设置通用的请求属性
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", contentType);
            conn.addRequestProperty("Connection", "Keep-Alive");
            
            // GET无需写入body

            conn.connect();
            
            int responseCode = conn.getResponseCode();

            Map result;
            // Only 200 counts as success. Other 2xx codes such as 201 or 204 go to fail with
            // whatever the error stream parses to, which may be null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                result = streamToMap(conn.getInputStream());
                Log.d(TAG, "JS GET请求成功 " + result);
                handler.success(result);
            }else{
                result = streamToMap(conn.getErrorStream());
                Log.e(TAG, "JS GET请求失败 " + result);
                handler.fail(result);
            }
            conn.disconnect();
        }catch(Exception e){
            Log.e(TAG, e.toString());
            handler.fail(newError(e.toString(), null));
        }
    }

    /**
     * Handles the response the same way as getRequest, but writes the serialized params as the
     * body and uses the URL unchanged.
     */
    public static void postRequest(String url, Map<String, String> params, Boolean isJson, Number timeout, HttpHandler handler){

        try{
            String requestBody = isJson ? mapToJSONStr(params) : mapToQuery(params);
            String contentType = getContentType(isJson);
            String uri = resetUrlWithParams(url, null);

            int timeoutNum = timeout != null ? timeout.intValue() : 5000;

            URL realUrl = new URL(uri);
            HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
            conn.setConnectTimeout(timeoutNum);
            conn.setReadTimeout(timeoutNum);
            // 设置是否从connection输入，默认是true
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setInstanceFollowRedirects(true);
            
            conn.setRequestProperty("Content-Type", contentType);

            conn.connect();


            // post请求的参数
            Log.d(TAG, "JS 请求 params: " + requestBody);

            // getBytes() uses the platform default charset, which is UTF-8 on Android and matches
            // the declared Content-Type.
            byte[] data = requestBody.getBytes();
            // 获得一个输出流，并向服务器写数据，默认情况下会设置为POST方式
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.write(data);
            out.flush();
            out.close();
            
            
            // Reading the code completes the exchange, so the body must be written and closed
            // before this call.
            int responseCode = conn.getResponseCode();     // 调用此方法就不必再使用conn.connect()方法 

            Map result;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                result = streamToMap(conn.getInputStream());
                Log.d(TAG, "JS 请求成功 " + result);
                handler.success(result);
            }else{
                result = streamToMap(conn.getErrorStream());
                Log.e(TAG, "JS 请求失败 " + result);
                handler.fail(result);
            }
            
            // 释放资源
            conn.disconnect();


        }catch(Exception e){
            e.printStackTrace();
            Log.e(TAG, "JS http error " + e.toString());
            handler.fail(newError(e.toString(), null));
        }
    }
}
