/*
 * Sends the app's HTTP requests through one shared OkHttp client and returns the response body as
 * a string. It returns null when there is no network, the reply is not a success, or a call
 * throws. httpPost posts a form to the main API, adding service, version, a fixed sign value and
 * the logged-in user's token, then replacing sign with an MD5 over the sorted values.
 * httpPostOAWithToken posts an unsigned form to a given URL with an optional token header, and
 * uploadImage posts a JPEG as multipart. Each request carries a User-Agent with device info,
 * channel and version name, and asks for gzip, which readGzip undoes.
 */
package com.ralbetor.edu.android.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.account.Account;
import com.ralbetor.edu.android.account.AccountManager;
import com.ralbetor.edu.android.util.DeviceUtil;
import com.ralbetor.edu.android.util.MD5Transfer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetUtil {

    /**
     * Value of a reply's ret field that means success, as the search screen checks it.
     */
    public static int SUCCESS_CODE = 200;

    /**
     * The main API's address: the system property deli.api when set, else the address the app ships with.
     */
    public static String getApiAddress() {
        return System.getProperty("deli.api", "http://service.example");
    }

    /**
     * The address of an OA page (e.g. "login/login.do") under the system property deli.oa when set,
     * else under the OA server the app ships with.
     */
    public static String getOaUrl(String path) {
        return System.getProperty("deli.oa", "http://203.0.113.10:8080") + "/oaapp2018/freemarker/" + path;
    }

    /**
     * One client shared by every request here, so its connection pool serves all of them; connect,
     * read and write may each take up to 30 seconds.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * False for a null context, a missing connectivity service or no active network; otherwise
     * whether the active network is available.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }

        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isAvailable();
        }

        return false;
    }

    /**
     * Builds "prefix/device info/channel/version"; the version comes from package info, or from
     * the version_name string resource when that lookup fails.
     */
    public static String getUserAgent(Context context) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String verName = "";
        if (pi == null) {
            verName = context.getString(R.string.version_name);
        } else {
            verName = pi.versionName;
        }
        return "Android Acme/" + new DeviceUtil(context).getDeviceInfo() + "/" + getChannel(context) + "/" + verName;
    }

    /**
     * Returns the channel meta-data value as text, or "unknown" when the package or its meta-data
     * cannot be read; a missing entry inside existing meta-data gives the text "null".
     */
    public static String getChannel(Context context) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                return String.valueOf(appInfo.metaData.get("UMENG_CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "unknown";
    }

    /**
     * Sorts the keys, joins the non-empty values in that order without the keys, and stores their
     * MD5 under sign. Example: {service=A, sign=S, version=1} gives md5("AS1"), so the earlier
     * sign value is part of the input before being replaced.
     */
    private static void sign(Map<String, String> param) {
        if (param != null) {
            Set<String> keys = new TreeSet<String>();
            keys.addAll(param.keySet());

            String signStr = "";
            for (String key : keys) {
                final String value = param.get(key);
                Log.d("Acme-Network", "sign " + key);
                if (!TextUtils.isEmpty(value)) {
                    signStr = signStr + value;
                }
            }
            String res = MD5Transfer.md5(signStr);
            Log.d("Acme-Network", "sign res " + res);
            param.put("sign", res);
        }
    }

    /**
     * 返回的是原始的response.string
     */
    public static String uploadImage(Context context, File image) {
        // Both checks return null before any request is built.
        if (!isNetworkAvailable(context)) {
            return null;
        }

        if (image == null || !image.exists()) {
            return null;
        }

        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
        multipartBodyBuilder.setType(MultipartBody.FORM);
        // The file goes under the form field "file" with its own name and a JPEG media type.
        multipartBodyBuilder.addFormDataPart("file", image.getName(), RequestBody.create(MediaType.parse("image/jpeg"), image));

        // Service and sign travel in the query string here, not in a signed form as in httpPost.
        Request.Builder requestBuilder = new Request.Builder()
                .header("User-Agent", getUserAgent(context))
                .header("Accept-encoding", "gzip")
                .url(getApiAddress() + "/?service=App.Upload.Go&sign=YOUR_UPLOAD_SIGN");
        requestBuilder.post(multipartBodyBuilder.build());
        Request request = requestBuilder.build();
        String ret = null;
        // try-with-resources closes the response on every path; only a successful status sets ret,
        // otherwise it stays null.
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                if ("gzip".equals(response.header("content-encoding"))) {
                    ret = readGzip(response.body().byteStream());
                } else {
                    ret = response.body().string();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("Acme-Network", "The upload image result: " + ret);
        return ret;
    }

    /**
     * 集成OA的POST请求
     */
    public static String httpPostOA(Context context, String apiUrl, Map<String, String> param) {
        // Passes no explicit token, so the account's OA token is used when it has one.
        return httpPostOAWithToken(context, apiUrl, param, null);
    }

    /**
     * param里不要加token
     */
    public static String httpPostOAWithToken(Context context, String apiUrl, Map<String, String> param, String token) {
        if (!isNetworkAvailable(context)) {
            return null;
        }
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        // Fetched up front but consulted only when no explicit token is given.
        Account account = AccountManager.getInstance(context).getAccount();
        if (param != null) {
            final Iterator it = param.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry entry = (Map.Entry) it.next();
                final String key = (String) entry.getKey();
                final String value = (String) entry.getValue();
                // Values are URL-encoded here and added with addEncoded so they are not encoded
                // twice; null or empty values are sent as empty fields.
                if (!TextUtils.isEmpty(value)) {
                    try {
                        formBodyBuilder.addEncoded(key, URLEncoder.encode(value, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    formBodyBuilder.addEncoded(key, "");
                }
            }
        }
        // The URL is used as given, with no sign, service or version added, unlike httpPost.
        Request.Builder requestBuilder = new Request.Builder()
                .header("User-Agent", getUserAgent(context))
                .header("Accept-encoding", "gzip")
                .url(apiUrl);
        requestBuilder.post(formBodyBuilder.build());
        // An explicit token wins; otherwise the account's OA token is sent if present, and with
        // neither no token header is set.
        if (token != null) {
            requestBuilder.header("token", token);
        } else if (account.hasOaToken()) {
            requestBuilder.header("token", account.getOaToken());
        }
        Request request = requestBuilder.build();
        String ret = null;
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                // Because Accept-encoding is set by hand, OkHttp leaves a gzip body compressed, so
                // it is inflated here.
                if ("gzip".equals(response.header("content-encoding"))) {
                    ret = readGzip(response.body().byteStream());
                } else {
                    ret = response.body().string();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("Acme-Network", "The response httpPostUtil4OA: " + apiUrl + " the result: " + ret);
        return ret;
    }

    /**
     * Adds its fields to the caller's map, or to a new one when null, so a map passed in comes
     * back holding sign, service, version and possibly uToken.
     */
    public static String httpPost(Context context, String apiName, Map<String, String> param) {
        if (!isNetworkAvailable(context)) {
            return null;
        }
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        if (param == null) {
            param = new HashMap<String, String>();
        }
        // These entries must be in place before sign(), since every non-empty value takes part in
        // the hash; sign() then overwrites this fixed value.
        param.put("sign", "ACME");
        param.put("service", apiName);
        param.put("version", context.getString(R.string.version_name));
        Account account = AccountManager.getInstance(context).getAccount();
        if (account.isLoggedIn()) {
            param.put("uToken", account.getUToken());
        }
        sign(param);
        final Iterator it = param.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry entry = (Map.Entry) it.next();
            final String key = (String) entry.getKey();
            final String value = (String) entry.getValue();
            if (!TextUtils.isEmpty(value)) {
                try {
                    // Encoded the same way as in httpPostOAWithToken: encoded once, added as
                    // already encoded, empty values sent empty.
                    formBodyBuilder.addEncoded(key, URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                formBodyBuilder.addEncoded(key, "");
            }
        }
        Request request = new Request.Builder()
                .header("User-Agent", getUserAgent(context))
                .header("Accept-encoding", "gzip")
                .url(getApiAddress())//线上地址
                .post(formBodyBuilder.build())
                .build();
        String ret = null;
        // The same status and gzip handling as the other requests: null unless the status is a
        // success.
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                if ("gzip".equals(response.header("content-encoding"))) {
                    ret = readGzip(response.body().byteStream());
                } else {
                    ret = response.body().string();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("Acme-Network", "params " + param.keySet().toString());
        Log.d("Acme-Network", "The response httpPostUtil: " + apiName + " the result: " + ret);
        return ret;
    }

    /**
     * Inflates a gzip stream as UTF-8 line by line, adding "\n" after each line, so "a\r\nb"
     * becomes "a\nb\n". On an IOException it returns what was read so far, or an empty string if
     * the gzip header could not be read.
     */
    private static String readGzip(InputStream is) {
        GZIPInputStream input;
        StringBuffer result = new StringBuffer();
        try {
            input = new GZIPInputStream(is);
            InputStreamReader inputReader = new InputStreamReader(input, "UTF-8");
            BufferedReader in = new BufferedReader(inputReader);

            result = new StringBuffer();
            String line;
            while ((line = in.readLine()) != null) {
                result.append(line);
                result.append("\n");
            }
            inputReader.close();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }
}
