/*
 * Sends face data to a remote service over HTTPS through OkHttp and returns what comes back.
 * uploadImage saves a bitmap to a file and posts it as multipart form data, returning the hash
 * field from the JSON reply; addFace and searchFace post JSON bodies and return the raw reply
 * text. Each method builds its own client with the same certificate pin and timeouts and sends the
 * same headers: the caller's three tokens plus a device id built from SdkSettings.platform and
 * ANDROID_ID. The static baseUrl sets the host for every request, and each call blocks the calling
 * thread until the exchange completes.
 */
package idg.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.util.Log;

import com.telviren.idg.sdk.model.CustomerInformation;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import app.ekyc.ui2.SdkSettings;
import util.random.Encryptor;

public class FaceApiClient {
    /**
     * Shared by addFace and searchFace as the body type; uploadImage sends multipart instead.
     */
    public static final MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=utf-8");
    /**
     * Public and mutable, and every method reads it at call time, so changing it redirects later
     * requests; paths such as /face-service/face/add are appended directly, so a trailing slash
     * here would give a double slash in each URL.
     */
    public static String baseUrl = "https://explorer.faceid.example";

    /**
     * Returns the hash from the reply's object.hash field, or an empty string when the bitmap is
     * null or recycled, or when the reply isn't JSON or lacks that field. Network failures surface
     * as IOException from execute.
     */
    public static String uploadImage(Context context, Bitmap bitmap, String token, String tokenID, String tokenKey) throws IOException {
        long temp = System.currentTimeMillis();
        String file_path = "img_temp";
        // Device identifier sent as the mac-address header: SdkSettings.platform, a hyphen, then
        // the Settings.Secure ANDROID_ID.
        String mac_address = SdkSettings.platform + "-" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Checked before anything touches the disk or network, so a recycled bitmap never reaches
        // saveBitmap.
        if(bitmap == null || bitmap.isRecycled()) return "";

        // The multipart part below reads from the path saveBitmap returns, so the upload depends
        // on that file existing.
        String savedPath = Encryptor.saveBitmap(context, bitmap, file_path);
        String hash = "";
        File tempFile = new File(savedPath);

        // OkHttp rejects a TLS connection to the named host unless its certificate chain holds a
        // key matching this hash; hosts not listed here are not pinned.
        CertificatePinner certificatePinner = new CertificatePinner.Builder().add("api.faceid.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=").build();

        // A fresh client per call: connect, read and write each get 30 s, while callTimeout caps
        // the whole exchange, body upload included, at 40 s.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .certificatePinner(certificatePinner)
                .callTimeout(40000L, TimeUnit.MILLISECONDS)
                .connectTimeout(30000L, TimeUnit.MILLISECONDS)
                .readTimeout(30000L, TimeUnit.MILLISECONDS)
                .writeTimeout(30000L, TimeUnit.MILLISECONDS)
                .build();

        // A random UUID as the multipart boundary keeps it from colliding with bytes inside the
        // image.
        String boundary = UUID.randomUUID().toString();

        MultipartBody imgRequestBody = new MultipartBody.Builder(boundary)
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file_path + ".jpg", RequestBody.create(MediaType.parse("image/jpg"), tempFile))
                .addFormDataPart("title", "ocr front")
                .addFormDataPart("description", "ocr front old type")
                .build();

        URL domain = new URL(baseUrl + "/file-service/v1/addFile");

        Request request = new Request.Builder()
                .header("Content-Type", "application/json")
                .header("Authorization", token)
                .header("Token-id", tokenID)
                .header("Token-key", tokenKey)
                .header("mac-address", mac_address)
                .url(domain)
                .method("POST", imgRequestBody)
                .build();

        Call call = client.newCall(request);

        // Blocking call; an IOException here propagates to the caller with no hash.
        Response response = call.execute();
        try{
            if(response.body() != null){
                String result = response.body().string();
                Log.d("IDG_ServiceUtils","Check Log " + result);
                // getJSONObject and getString throw JSONException on a missing key instead of
                // returning null, so a reply without object.hash lands in the catch and the method
                // returns the empty hash.
                JSONObject res = new JSONObject(result);

                if(res.getJSONObject("object") != null && res.getJSONObject("object").getString("hash") != null) {
                    hash = res.getJSONObject("object").getString("hash");
                }
            }
        }catch (JSONException ex){
            ex.printStackTrace();
        }

        Log.d("IDG_ServiceUtils","hash " + file_path + " : " + hash);
        // Elapsed milliseconds from method entry, covering the save, the upload and the parse.
        Log.d("IDG_ServiceUtils","time get hash : " + (System.currentTimeMillis() - temp));
        return hash;
    }

    /**
     * Posts the customer record and returns the reply body as a string, or an empty one when there
     * is no body; the HTTP status isn't checked, so an error reply's body comes back the same way.
     */
    public static String addFace(Context context, CustomerInformation customerInformation, String token, String tokenID, String tokenKey) throws IOException, JSONException {

        long temp = System.currentTimeMillis();
        String mac_address = SdkSettings.platform + "-" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String result = "";

        CertificatePinner certificatePinner = new CertificatePinner.Builder().add("api.faceid.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=").build();

        OkHttpClient client = new OkHttpClient().newBuilder()
                .certificatePinner(certificatePinner)
                .callTimeout(40000L, TimeUnit.MILLISECONDS)
                .connectTimeout(30000L, TimeUnit.MILLISECONDS)
                .readTimeout(30000L, TimeUnit.MILLISECONDS)
                .writeTimeout(30000L, TimeUnit.MILLISECONDS)
                .build();

        URL domain = new URL(baseUrl + "/face-service/face/add");

        JSONObject jsonObject = new JSONObject();
        // JSONObject.put with a null value removes the key instead of storing JSON null, so bbox
        // and landmark don't appear in the sent body.
        jsonObject.put("bbox", null);
        jsonObject.put("landmark", null);
        jsonObject.put("customer_information", customerInformation.toJSON());
        jsonObject.put("unit", SdkSettings.unit);
        // client_session comes from IdgApiClient and is evaluated on each call.
        jsonObject.put("client_session", IdgApiClient.buildClientSession());

        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, jsonObject.toString());

        Request request = new Request.Builder()
                .header("Content-Type", "application/json")
                .header("Authorization", token)
                .header("Token-id", tokenID)
                .header("Token-key", tokenKey)
                .header("mac-address", mac_address)
                .url(domain)
                .method("POST", requestBody)
                .build();

        Call call = client.newCall(request);

        // Blocking; an IOException propagates, and nothing in the response but its body is read.
        ResponseBody responseBody = call.execute().body();
        if(responseBody != null) {
            result = responseBody.string();
        }

        Log.d("IDG_ServiceUtils", "result add face: " + result);
        Log.d("IDG_ServiceUtils", "time add face: " + (System.currentTimeMillis() - temp));

        return result;
    }

    /**
     * Same flow as addFace, but sends the caller's img string to the search endpoint and returns
     * the raw reply text.
     */
    public static String searchFace(Context context, String img, String token, String tokenID, String tokenKey) throws IOException, JSONException {
        long temp = System.currentTimeMillis();
        String mac_address = SdkSettings.platform + "-" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String result = "";

        CertificatePinner certificatePinner = new CertificatePinner.Builder().add("api.faceid.example", "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=").build();

        OkHttpClient client = new OkHttpClient().newBuilder()
                .certificatePinner(certificatePinner)
                .callTimeout(40000L, TimeUnit.MILLISECONDS)
                .connectTimeout(30000L, TimeUnit.MILLISECONDS)
                .readTimeout(30000L, TimeUnit.MILLISECONDS)
                .writeTimeout(30000L, TimeUnit.MILLISECONDS)
                .build();

        URL domain = new URL(baseUrl + "/face-service/face/search");

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("bbox", null);
        jsonObject.put("landmark", null);
        // img goes into the body as given; a null img would drop the key, as with bbox.
        jsonObject.put("img", img);
        jsonObject.put("unit", SdkSettings.unit);
        jsonObject.put("client_session", IdgApiClient.buildClientSession());

        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, jsonObject.toString());

        Request request = new Request.Builder()
                .header("Content-Type", "application/json")
                .header("Authorization", token)
                .header("Token-id", tokenID)
                .header("Token-key", tokenKey)
                .header("mac-address", mac_address)
                .url(domain)
                .method("POST", requestBody)
                .build();

        Call call = client.newCall(request);

        ResponseBody responseBody = call.execute().body();
        if(responseBody != null) {
            result = responseBody.string();
        }
        Log.d("IDG_ServiceUtils", "result search face: " + result);
        Log.d("IDG_ServiceUtils", "time search face: " + (System.currentTimeMillis() - temp));

        return result;
    }
}
