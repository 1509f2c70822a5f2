package idg.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.util.Log;

import com.telviren.idg.sdk.model.CustomerInformation;

import d.a0;
import d.c0;
import d.f;
import d.s;
import d.t;
import d.u;
import d.w;
import d.x;
import d.z;

import e.h;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.ekyc.ui2.SdkSettings;
import util.random.Encryptor;

/**
 * Each call builds its own client with one certificate pin and fixed timeouts, so nothing is
 * shared between calls. All three send the same token and device headers.
 */
public class FaceApiClient {
    public static final s JSON_MEDIA_TYPE
            = s.b("application/json; charset=utf-8");
    public static String baseUrl = "https://explorer.faceid.example";

    public static String uploadImage(Context context, Bitmap bitmap, String token, String tokenID, String tokenKey) throws IOException {
        long temp = System.currentTimeMillis();
        String file_path = "img_temp";
        // Device id sent as "mac-address" is the platform, a dash, then ANDROID_ID. For example,
        // platform "p" and ID "9f3c" give "p-9f3c".
        String mac_address = SdkSettings.platform + "-" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // A null or recycled bitmap returns "" before any file is written or request made.
        if(bitmap == null || bitmap.isRecycled()) return "";

        // The image is saved under "img_temp" and uploaded with the part name "img_temp.jpg".
        String one = Encryptor.saveBitmap(context, bitmap, file_path);
        String hash = "";
        File tempFile = new File(one);

        List<f.b_2> pins = new ArrayList<>();
        pins.add(new f.b_2("api.faceid.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q="));
        f certificatePinner = new f(new LinkedHashSet<>(pins), null);

        // All four timeouts are in milliseconds: one of 40000 and three of 30000.
        u client = new u(new u.b_2(new u())
                .a(certificatePinner)
                .a(40000L, TimeUnit.MILLISECONDS)
                .b(30000L, TimeUnit.MILLISECONDS)
                .c(30000L, TimeUnit.MILLISECONDS)
                .d(30000L, TimeUnit.MILLISECONDS));

        // A fresh random boundary per request keeps it from matching image bytes by chance.
        String boundary = UUID.randomUUID().toString();

        // The body type must have primary type "multipart"; a mismatch throws before any request
        // is made.
        s formType = t.f;
        if (formType == null) {
            throw new NullPointerException("type == null");
        }
        if (!formType.b.equals("multipart")) {
            throw new IllegalArgumentException("multipart != " + formType);
        }

        List<t.a_2> parts = new ArrayList<>();
        t.a_2 filePart = t.a_2.a("file", file_path + ".jpg", z.a(s.b("image/jpg"), tempFile));
        parts.add(filePart);

        t.a_2 filePart2 = t.a_2.a("title", null, z.a(null, "ocr front"));
        parts.add(filePart2);

        t.a_2 filePart3 = t.a_2.a("description", null, z.a(null, "ocr front old type"));
        parts.add(filePart3);

        if (parts.isEmpty()) {
            throw new IllegalStateException("Multipart body must have at least one part.");
        }
        t imgRequestBody = new t(h.c(boundary), formType, parts);

        URL domain = new URL(baseUrl + "/file-service/v1/addFile");

        x request = new x.a_2()
                .a("Content-Type", "application/json")
                .a("Authorization", token)
                .a("Token-id", tokenID)
                .a("Token-key", tokenKey)
                .a("mac-address", mac_address)
                .a(domain)
                .a("POST", imgRequestBody)
                .a();

        w call = (w) client.a(request);

        // Network failures propagate as IOException; only JSON errors are caught below.
        a0 response = call.a();
        try{
            if(response.g != null){
                String result = response.g.l();
                Log.d("IDG_ServiceUtils","Check Log " + result);
                JSONObject res = new JSONObject(result);

                // getJSONObject and getString throw JSONException on a missing key. An absent
                // object or hash therefore ends in the catch, and "" is returned.
                if(res.getJSONObject("object") != null && res.getJSONObject("object").getString("hash") != null) {
                    hash = res.getJSONObject("object").getString("hash");
                }
            }
        }catch (JSONException ex){
            ex.printStackTrace();
        }

        Log.d("IDG_ServiceUtils","hash " + file_path + " : " + hash);
        Log.d("IDG_ServiceUtils","time get hash : " + (System.currentTimeMillis() - temp));
        return hash;
    }

    /**
     * Returns the raw response body whatever the status, or "" when there is none.
     */
    public static String addFace(Context context, CustomerInformation customerInformation, String token, String tokenID, String tokenKey) throws IOException, JSONException {

        long temp = System.currentTimeMillis();
        String mac_address = SdkSettings.platform + "-" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String result = "";

        List<f.b_2> pins = new ArrayList<>();
        pins.add(new f.b_2("api.faceid.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q="));
        f certificatePinner = new f(new LinkedHashSet<>(pins), null);

        u client = new u(new u.b_2(new u())
                .a(certificatePinner)
                .a(40000L, TimeUnit.MILLISECONDS)
                .b(30000L, TimeUnit.MILLISECONDS)
                .c(30000L, TimeUnit.MILLISECONDS)
                .d(30000L, TimeUnit.MILLISECONDS));

        URL domain = new URL(baseUrl + "/face-service/face/add");

        JSONObject jsonObject = new JSONObject();
        // org.json's put with a null value removes the key, so bbox and landmark are not sent.
        jsonObject.put("bbox", null);
        jsonObject.put("landmark", null);
        jsonObject.put("customer_information", customerInformation.toJSON());
        jsonObject.put("unit", SdkSettings.unit);
        jsonObject.put("client_session", IdgApiClient.buildClientSession());

        z requestBody = z.a(JSON_MEDIA_TYPE, jsonObject.toString());

        x request = new x.a_2()
                .a("Content-Type", "application/json")
                .a("Authorization", token)
                .a("Token-id", tokenID)
                .a("Token-key", tokenKey)
                .a("mac-address", mac_address)
                .a(domain)
                .a("POST", requestBody)
                .a();

        w call = (w) client.a(request);

        c0 requestBody2 = call.a().g;
        if(requestBody2 != null) {
            result = requestBody2.l();
        }

        Log.d("IDG_ServiceUtils", "result add face: " + result);
        Log.d("IDG_ServiceUtils", "time add face: " + (System.currentTimeMillis() - temp));

        return result;
    }

    /**
     * img goes out unchanged in the "img" field. The return value follows addFace.
     */
    public static String searchFace(Context context, String img, String token, String tokenID, String tokenKey) throws IOException, JSONException {
        long temp = System.currentTimeMillis();
        String mac_address = SdkSettings.platform + "-" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String result = "";

        List<f.b_2> pins = new ArrayList<>();
        pins.add(new f.b_2("api.faceid.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q="));
        f certificatePinner = new f(new LinkedHashSet<>(pins), null);

        u client = new u(new u.b_2(new u())
                .a(certificatePinner)
                .a(40000L, TimeUnit.MILLISECONDS)
                .b(30000L, TimeUnit.MILLISECONDS)
                .c(30000L, TimeUnit.MILLISECONDS)
                .d(30000L, TimeUnit.MILLISECONDS));

        URL domain = new URL(baseUrl + "/face-service/face/search");

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("bbox", null);
        jsonObject.put("landmark", null);
        jsonObject.put("img", img);
        jsonObject.put("unit", SdkSettings.unit);
        jsonObject.put("client_session", IdgApiClient.buildClientSession());

        z requestBody = z.a(JSON_MEDIA_TYPE, jsonObject.toString());

        x request = new x.a_2()
                .a("Content-Type", "application/json")
                .a("Authorization", token)
                .a("Token-id", tokenID)
                .a("Token-key", tokenKey)
                .a("mac-address", mac_address)
                .a(domain)
                .a("POST", requestBody)
                .a();

        w call = (w) client.a(request);

        c0 requestBody2 = call.a().g;
        if(requestBody2 != null) {
            result = requestBody2.l();
        }
        Log.d("IDG_ServiceUtils", "result search face: " + result);
        Log.d("IDG_ServiceUtils", "time search face: " + (System.currentTimeMillis() - temp));

        return result;
    }
}
