/*
 * Sends identity-verification requests to a remote HTTP service and keeps the images they refer to
 * in static fields. Card and portrait bitmaps are first uploaded as multipart files, and each
 * upload returns a hash string. The process*Image methods store those hashes in static fields, and
 * the JSON POST calls (OCR, card liveness, face compare, face liveness, 3D liveness, mask check,
 * face verify and face add) read them later. processFrontImage calls resetState first, so a new
 * capture flow starts with the front image, then fills back and portrait. Each request builds its
 * own OkHttpClient with a certificate pin, the same timeouts and the same five SdkSettings
 * headers, and returns the raw body text. Checked failures escape unchanged through sneakyThrow.
 */
package idg.api;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.NonNull;

import idg.crop.CropSettings;
import app.ekyc.ui2.EkycUtils;
import idg.ui2.EndpointUrls;
import app.ekyc.ui2.SdkSettings;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.model.CustomerInformation;
import com.telviren.idg.sdk.utils.SDKEnum;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import util.random.Encryptor;

/**
 * All state is static, so every caller in the process shares one set of image hashes and one
 * client session. A second flow started in parallel would overwrite the first one's fields.
 */
public class IdgApiClient {
    /**
     * Default endpoint paths are appended to this. A custom URL from EndpointUrls replaces the
     * whole base and path, not just the host.
     */
    public static String baseUrl = "https://api.identity-service.example";
    /**
     * Every CertificatePinner in this class is built from this value for one fixed host name.
     * OkHttp then rejects a connection to that host if no certificate in its chain matches the
     * pin.
     */
    public static String certificatePin = "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=";
    /**
     * Used for every JSON body here; the multipart uploads set their own content type instead.
     */
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Hash of the uploaded front image, or "" until processFrontImage runs or after resetState.
     * processFrontImage can replace it with an override hash.
     */
    public static String frontImage = "";
    /**
     * Stays "" when no back image was uploaded; extractInfo then omits "img_back".
     */
    public static String backImage = "";
    /**
     * Portrait hash. compareFaces and checkMaskedFace fall back to farFaceImage when this is
     * empty; checkLiveness and verifyFace send it as is.
     */
    public static String faceImage = "";
    /**
     * Cache read by buildClientSession. A non-empty value is returned unchanged, so one session
     * string is reused by every request until resetState reloads it from
     * SdkSettings.clientSession.
     */
    public static String clientSession = "";
    /**
     * In this class only resetState assigns this; checkLiveness3d sends it as "near_img".
     */
    public static String nearFaceImage = "";
    /**
     * Unlike its neighbours this starts as null rather than "", until resetState sets it to "".
     */
    public static String farFaceImage;
    /**
     * Sent as "scan3d" by checkLiveness3d; only resetState assigns it here.
     */
    public static String scan3dData = "";

    /**
     * Sends the front image hash to the OCR front endpoint. It relies on processFrontImage having
     * set frontImage first. Returns the raw response text, or an empty string when the response
     * has no body. I/O and JSON failures are rethrown as they are, as the throws clause declares.
     */
    public static String extractFrontInfo(int cardType) throws IOException, JSONException {
        try {
            String resultExtractFrontInfo = "";

            // A new pinner and client are built on every call, so changing certificatePin or
            // baseUrl takes effect on the next request without restarting anything.
            CertificatePinner certificatePinner = new CertificatePinner.Builder().add("api.identity-service.example", certificatePin).build();
            // callTimeout (40 s) bounds the whole call, including connecting, writing and reading.
            // Each of the three 30 s timeouts bounds a single phase, so a slow but steady transfer
            // can still be cut off at 40 s.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .certificatePinner(certificatePinner)
                    .callTimeout(40000, TimeUnit.MILLISECONDS)
                    .connectTimeout(30000, TimeUnit.MILLISECONDS)
                    .readTimeout(30000, TimeUnit.MILLISECONDS)
                    .writeTimeout(30000, TimeUnit.MILLISECONDS)
                    .build();

            URL urlApi;
            // The custom URL is used only when custom endpoints are switched on and ocrFrontUrl is
            // not empty. Otherwise the default path under baseUrl applies, so enabling the flag
            // alone changes nothing.
            if (SdkSettings.useCustomEndpoints && !EkycUtils.isEmpty(EndpointUrls.ocrFrontUrl)) {
                // The challenge code is concatenated into the query as is, with no encoding.
                // Characters such as '&' or spaces in it would change or break the URL.
                urlApi = new URL(EndpointUrls.ocrFrontUrl + "?challenge_code=" + SdkSettings.challengeCode);
            } else {
                urlApi = new URL(baseUrl + "/ai/v1/ocr/id/front" + "?challenge_code=" + SdkSettings.challengeCode);
            }
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("type", cardType);
            jsonObject.put("img_front", frontImage);
            // Reuses the cached session when one exists; otherwise this call builds it and stores
            // it for all later requests.
            jsonObject.put("client_session", buildClientSession());
            jsonObject.put("token", SdkSettings.token);
            if (SdkSettings.sendCropParam) {
                // Sent as the two values joined by a comma. For example, cropParams[0] = 12 and
                // cropParams[1] = 34 give "12,34". The array must therefore hold at least two
                // entries when sendCropParam is on.
                jsonObject.put("crop_param", CropSettings.cropParams[0] + "," + CropSettings.cropParams[1]);
            } else {
                jsonObject.put("crop_param", "");
            }
            jsonObject.put("validate_postcode", SdkSettings.validatePostcode);
            // The media type carries charset=utf-8, so OkHttp encodes the JSON text as UTF-8.
            RequestBody requestBody = RequestBody.create(jsonMediaType, jsonObject.toString());
            Request request = new Request.Builder()
                    .header("Content-Type", "application/json")
                    .header("Authorization", SdkSettings.authorization)
                    .header("Token-id", SdkSettings.tokenId)
                    .header("Token-key", SdkSettings.tokenKey)
                    .header("mac-address", SdkSettings.macAddress)
                    .url(urlApi)
                    .method("POST", requestBody)
                    .build();
            // execute() is synchronous and blocks the calling thread for up to the 40 s call
            // timeout. Android rejects network calls on the main thread, so callers must run this
            // on a background thread.
            Response response = client.newCall(request).execute();
            if (response.body() != null) {
                // A response body can be read only once; string() reads all of it into memory.
                resultExtractFrontInfo = response.body().string();
            }
            return resultExtractFrontInfo;
        } catch (Throwable thrown) {
            // Rethrows the caught object itself, so callers see the original IOException or
            // JSONException even though the method is declared more narrowly.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sends the stored front and optional back hashes to the combined OCR endpoint. The "type" key
     * depends on the document settings rather than on a parameter, unlike extractFrontInfo.
     * Returns the raw response text, or "" when there is no body.
     */
    public static String extractInfo() {
        try {
            String resultExtractInfo = "";
            CertificatePinner certificatePinner = new CertificatePinner.Builder().add("api.identity-service.example", certificatePin).build();
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .certificatePinner(certificatePinner)
                    .callTimeout(40000, TimeUnit.MILLISECONDS)
                    .connectTimeout(30000, TimeUnit.MILLISECONDS)
                    .readTimeout(30000, TimeUnit.MILLISECONDS)
                    .writeTimeout(30000, TimeUnit.MILLISECONDS)
                    .build();

            URL urlApi;
            if (SdkSettings.useCustomEndpoints && !EkycUtils.isEmpty(EndpointUrls.ocrUrl)) {
                urlApi = new URL(EndpointUrls.ocrUrl + "?challenge_code=" + SdkSettings.challengeCode);
            } else {
                urlApi = new URL(baseUrl + "/ai/v1/ocr/id" + "?challenge_code=" + SdkSettings.challengeCode);
            }
            JSONObject jsonObject = new JSONObject();
            // Only these four document cases set "type"; for any other combination the key is left
            // out of the request. An identity card gets type 9 only when identityType is CCGC.
            if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {
                jsonObject.put("type", 5);
            } else if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
                jsonObject.put("type", 6);
            } else if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
                jsonObject.put("type", 7);
            } else if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue() && SdkSettings.identityType == SDKEnum.TypeIdentity.CCGC.getValue()) {
                jsonObject.put("type", 9);
            }
            jsonObject.put("img_front", frontImage);
            // The back hash is added only when a back image was processed and its upload produced
            // a hash. A front-only document therefore sends just "img_front".
            if (!backImage.equals("")) {
                jsonObject.put("img_back", backImage);
            }
            if (SdkSettings.sendCropParam) {
                jsonObject.put("crop_param", CropSettings.cropParams[0] + "," + CropSettings.cropParams[1]);
            } else {
                jsonObject.put("crop_param", "");
            }
            jsonObject.put("validate_postcode", SdkSettings.validatePostcode);
            // client_session and token come after the image keys here. Key order does not matter
            // for JSON objects.
            jsonObject.put("client_session", buildClientSession());
            jsonObject.put("token", SdkSettings.token);
            RequestBody requestBody = RequestBody.create(jsonMediaType, jsonObject.toString());
            Request request = new Request.Builder()
                    .header("Content-Type", "application/json")
                    .header("Authorization", SdkSettings.authorization)
                    .header("Token-id", SdkSettings.tokenId)
                    .header("Token-key", SdkSettings.tokenKey)
                    .header("mac-address", SdkSettings.macAddress)
                    .url(urlApi)
                    .method("POST", requestBody)
                    .build();
            Response response = client.newCall(request).execute();

            if (response.body() != null) {
                resultExtractInfo = response.body().string();
            }

            return resultExtractInfo;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Asks the service to match a card front against a face. Both image keys always appear, and
     * each falls back to a second source when the first is empty.
     */
    public static String compareFaces() {
        try {
            String resultCompare = "";

            CertificatePinner certificatePinner = new CertificatePinner.Builder().add("api.identity-service.example", certificatePin).build();
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .certificatePinner(certificatePinner)
                    .callTimeout(40000, TimeUnit.MILLISECONDS)
                    .connectTimeout(30000, TimeUnit.MILLISECONDS)
                    .readTimeout(30000, TimeUnit.MILLISECONDS)
                    .writeTimeout(30000, TimeUnit.MILLISECONDS)
                    .build();

            URL urlApi;
            if (SdkSettings.useCustomEndpoints && !EkycUtils.isEmpty(EndpointUrls.compareUrl)) {
                urlApi = new URL(EndpointUrls.compareUrl + "?challenge_code=" + SdkSettings.challengeCode);
            } else {
                urlApi = new URL(baseUrl + "/ai/v1/face/compare" + "?challenge_code=" + SdkSettings.challengeCode);
            }

            JSONObject jsonObject = new JSONObject();

            // An app-supplied SdkSettings.compareFrontImage takes priority over the uploaded front
            // hash. For example, if compareFrontImage is "abc", "abc" is sent even after
            // processFrontImage stored a different hash.
            if (!EkycUtils.isEmpty(SdkSettings.compareFrontImage)) {
                jsonObject.put("img_front", SdkSettings.compareFrontImage);
            } else {
                jsonObject.put("img_front", frontImage);
            }
            // If no portrait was processed, the far face image from the 3D capture is used
            // instead.
            if (!EkycUtils.isEmpty(faceImage)) {
                jsonObject.put("img_face", faceImage);
            } else {
                jsonObject.put("img_face", farFaceImage);
            }
            jsonObject.put("client_session", buildClientSession());
            jsonObject.put("token", SdkSettings.token);
            RequestBody requestBody = RequestBody.create(jsonMediaType, jsonObject.toString());
            Request request = new Request.Builder()
                    .header("Content-Type", "application/json")
                    .header("Authorization", SdkSettings.authorization)
                    .header("Token-id", SdkSettings.tokenId)
                    .header("Token-key", SdkSettings.tokenKey)
                    .header("mac-address", SdkSettings.macAddress)
                    .url(urlApi)
                    .method("POST", requestBody)
                    .build();
            Response response = client.newCall(request).execute();
            if (response.body() != null) {
                resultCompare = response.body().string();
            }

            return resultCompare;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sends only the portrait hash as "img", with no fallback to farFaceImage, unlike compareFaces
     * and checkMaskedFace.
     */
    public static String checkLiveness() {
        try {
            String resultLiveness = "";

            CertificatePinner certificatePinner = new CertificatePinner.Builder().add("api.identity-service.example", certificatePin).build();
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .certificatePinner(certificatePinner)
                    .callTimeout(40000, TimeUnit.MILLISECONDS)
                    .connectTimeout(30000, TimeUnit.MILLISECONDS)
                    .readTimeout(30000, TimeUnit.MILLISECONDS)
                    .writeTimeout(30000, TimeUnit.MILLISECONDS)
                    .build();

            URL urlApi;
            if (SdkSettings.useCustomEndpoints && !EkycUtils.isEmpty(EndpointUrls.livenessUrl)) {
                urlApi = new URL(EndpointUrls.livenessUrl + "?challenge_code=" + SdkSettings.challengeCode);
            } else {
                urlApi = new URL(baseUrl + "/ai/v1/face/liveness" + "?challenge_code=" + SdkSettings.challengeCode);
            }
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("img", faceImage);
            jsonObject.put("token", SdkSettings.token);
            jsonObject.put("client_session", buildClientSession());
            RequestBody requestBody = RequestBody.create(jsonMediaType, jsonObject.toString());
            Request request = new Request.Builder()
                    .header("Content-Type", "application/json")
                    .header("Authorization", SdkSettings.authorization)
                    .header("Token-id", SdkSettings.tokenId)
                    .header("Token-key", SdkSettings.tokenKey)
                    .header("mac-address", SdkSettings.macAddress)
                    .url(urlApi)
                    .method("POST", requestBody)
                    .build();
            Response response = client.newCall(request).execute();
            if (response.body() != null) {
                resultLiveness = response.body().string();
            }

            return resultLiveness;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sends the far and near face images together with the 3D scan data in one request. None of
     * these three values is produced by the upload methods in this class.
     */
    public static String checkLiveness3d() {
        try {
            String resultLiveness = "";

            CertificatePinner certificatePinner = new CertificatePinner.Builder().add("api.identity-service.example", certificatePin).build();
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .certificatePinner(certificatePinner)
                    .callTimeout(40000, TimeUnit.MILLISECONDS)
                    .connectTimeout(30000, TimeUnit.MILLISECONDS)
                    .readTimeout(30000, TimeUnit.MILLISECONDS)
                    .writeTimeout(30000, TimeUnit.MILLISECONDS)
                    .build();

            URL urlApi;
            if (SdkSettings.useCustomEndpoints && !EkycUtils.isEmpty(EndpointUrls.liveness3dUrl)) {
                urlApi = new URL(EndpointUrls.liveness3dUrl + "?challenge_code=" + SdkSettings.challengeCode);
            } else {
                urlApi = new URL(baseUrl + "/ai/v1/face/liveness-3d" + "?challenge_code=" + SdkSettings.challengeCode);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("far_img", farFaceImage);
            jsonObject.put("near_img", nearFaceImage);
            jsonObject.put("scan3d", scan3dData);
            jsonObject.put("token", SdkSettings.token);
            jsonObject.put("client_session", buildClientSession());
            RequestBody requestBody = RequestBody.create(jsonMediaType, jsonObject.toString());
            Request request = new Request.Builder()
                    .header("Content-Type", "application/json")
                    .header("Authorization", SdkSettings.authorization)
                    .header("Token-id", SdkSettings.tokenId)
                    .header("Token-key", SdkSettings.tokenKey)
                    .header("mac-address", SdkSettings.macAddress)
                    .url(urlApi)
                    .method("POST", requestBody)
                    .build();

            Response response = client.newCall(request).execute();
            if (response.body() != null) {
                resultLiveness = response.body().string();
            }

            return resultLiveness;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Matches the portrait against a stored identity, taking id_card, id_type and unit from
     * SdkSettings. This body carries no "token" key, and the default path lies under
     * "/face-service" rather than "/ai/v1".
     */
    public static String verifyFace() {
        try {
            String resultValidate = "";

            CertificatePinner certificatePinner = new CertificatePinner.Builder().add("api.identity-service.example", certificatePin).build();
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .certificatePinner(certificatePinner)
                    .callTimeout(40000, TimeUnit.MILLISECONDS)
                    .connectTimeout(30000, TimeUnit.MILLISECONDS)
                    .readTimeout(30000, TimeUnit.MILLISECONDS)
                    .writeTimeout(30000, TimeUnit.MILLISECONDS)
                    .build();

            URL urlApi;
            if (SdkSettings.useCustomEndpoints && !EkycUtils.isEmpty(EndpointUrls.verifyFaceUrl)) {
                urlApi = new URL(EndpointUrls.verifyFaceUrl + "?challenge_code=" + SdkSettings.challengeCode);
            } else {
                // Other calls use the "/ai/v1/..." paths; this one and addFace use the
                // "/face-service/face/..." paths.
                urlApi = new URL(baseUrl + "/face-service/face/verify" + "?challenge_code=" + SdkSettings.challengeCode);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("img", faceImage);
            jsonObject.put("id_card", SdkSettings.idCard);
            jsonObject.put("client_session", buildClientSession());
            jsonObject.put("id_type", SdkSettings.idType);
            jsonObject.put("unit", SdkSettings.unit);

            RequestBody requestBody = RequestBody.create(jsonMediaType, jsonObject.toString());
            Request request = new Request.Builder()
                    .header("Content-Type", "application/json")
                    .header("Authorization", SdkSettings.authorization)
                    .header("Token-id", SdkSettings.tokenId)
                    .header("Token-key", SdkSettings.tokenKey)
                    .header("mac-address", SdkSettings.macAddress)
                    .url(urlApi)
                    .method("POST", requestBody)
                    .build();
            Response response = client.newCall(request).execute();
            if (response.body() != null) {
                resultValidate = response.body().string();
            }

            return resultValidate;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Registers a customer record with the face service. The customer data is nested as the object
     * returned by toJSON(), next to unit and client_session. As with verifyFace, no token is sent.
     */
    public static String addFace(CustomerInformation customerInformation) throws IOException, JSONException {
        try {
            String resultValidate = "";

            CertificatePinner certificatePinner = new CertificatePinner.Builder().add("api.identity-service.example", certificatePin).build();
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .certificatePinner(certificatePinner)
                    .callTimeout(40000, TimeUnit.MILLISECONDS)
                    .connectTimeout(30000, TimeUnit.MILLISECONDS)
                    .readTimeout(30000, TimeUnit.MILLISECONDS)
                    .writeTimeout(30000, TimeUnit.MILLISECONDS)
                    .build();

            URL urlApi;
            if (SdkSettings.useCustomEndpoints && !EkycUtils.isEmpty(EndpointUrls.addFaceUrl)) {
                urlApi = new URL(EndpointUrls.addFaceUrl + "?challenge_code=" + SdkSettings.challengeCode);
            } else {
                urlApi = new URL(baseUrl + "/face-service/face/add" + "?challenge_code=" + SdkSettings.challengeCode);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bbox", null);
            jsonObject.put("landmark", null);
            jsonObject.put("customer_information", customerInformation.toJSON());
            jsonObject.put("unit", SdkSettings.unit);
            jsonObject.put("client_session", buildClientSession());

            RequestBody requestBody = RequestBody.create(jsonMediaType, jsonObject.toString());
            Request request = new Request.Builder()
                    .header("Content-Type", "application/json")
                    .header("Authorization", SdkSettings.authorization)
                    .header("Token-id", SdkSettings.tokenId)
                    .header("Token-key", SdkSettings.tokenKey)
                    .header("mac-address", SdkSettings.macAddress)
                    .url(urlApi)
                    .method("POST", requestBody)
                    .build();
            Response response = client.newCall(request).execute();
            if (response.body() != null) {
                resultValidate = response.body().string();
            }

            return resultValidate;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Asks whether the face image shows a mask. It prefers faceImage and falls back to
     * farFaceImage, like compareFaces.
     */
    public static String checkMaskedFace() {
        try {
            String resultCheckMasked = "";

            CertificatePinner certificatePinner = new CertificatePinner.Builder().add("api.identity-service.example", certificatePin).build();
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .certificatePinner(certificatePinner)
                    .callTimeout(40000, TimeUnit.MILLISECONDS)
                    .connectTimeout(30000, TimeUnit.MILLISECONDS)
                    .readTimeout(30000, TimeUnit.MILLISECONDS)
                    .writeTimeout(30000, TimeUnit.MILLISECONDS)
                    .build();

            URL urlApi;
            if (SdkSettings.useCustomEndpoints && !EkycUtils.isEmpty(EndpointUrls.maskUrl)) {
                urlApi = new URL(EndpointUrls.maskUrl + "?challenge_code=" + SdkSettings.challengeCode);
            } else {
                urlApi = new URL(baseUrl + "/ai/v1/face/mask" + "?challenge_code=" + SdkSettings.challengeCode);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("face_bbox", null);
            jsonObject.put("face_lmark", null);
            if (!EkycUtils.isEmpty(faceImage)) {
                jsonObject.put("img", faceImage);
            } else {
                jsonObject.put("img", farFaceImage);
            }
            jsonObject.put("client_session", buildClientSession());
            jsonObject.put("token", SdkSettings.token);
            RequestBody requestBody = RequestBody.create(jsonMediaType, jsonObject.toString());
            Request request = new Request.Builder()
                    .header("Content-Type", "application/json")
                    .header("Authorization", SdkSettings.authorization)
                    .header("Token-id", SdkSettings.tokenId)
                    .header("Token-key", SdkSettings.tokenKey)
                    .header("mac-address", SdkSettings.macAddress)
                    .url(urlApi)
                    .method("POST", requestBody)
                    .build();

            Response response = client.newCall(request).execute();
            if (response.body() != null) {
                resultCheckMasked = response.body().string();
            }

            return resultCheckMasked;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Starts a new capture flow. Clearing all stored images before uploading means a previous
     * session's back, portrait or 3D data can never leak into this one. For the same reason,
     * processBackImage and processPortraitImage must run after this, not before.
     */
    public static String processFrontImage(Context context, Bitmap image) throws IOException {
        // Also reloads clientSession from SdkSettings, so a session set there since the last flow
        // is used from now on.
        resetState();
        // Stores "" if the bitmap is null or recycled, or if the server reply holds no hash.
        frontImage = uploadBitmap(context, image, "front");
        // The upload still happens even when an override exists. The override only replaces the
        // stored result: with overrideImageHashes on and frontImageHash "h1", frontImage ends as
        // "h1" whatever the upload returned. An empty override keeps the uploaded hash.
        if (SdkSettings.overrideImageHashes) {
            if (!EkycUtils.isEmpty(SdkSettings.frontImageHash)) {
                frontImage = SdkSettings.frontImageHash;
            }
        }
        return frontImage;
    }

    /**
     * Does not reset state, so it keeps the front hash stored by processFrontImage. The file is
     * uploaded under the name "rear".
     */
    public static String processBackImage(Context context, Bitmap image) throws IOException {
        backImage = uploadBitmap(context, image, "rear");
        if (SdkSettings.overrideImageHashes) {
            if (!EkycUtils.isEmpty(SdkSettings.backImageHash)) {
                backImage = SdkSettings.backImageHash;
            }
        }
        return backImage;
    }

    /**
     * Same pattern as the card methods: upload as "portrait", then apply portraitImageHash when
     * overriding is on and that hash is not empty.
     */
    public static String processPortraitImage(Context context, Bitmap image) {
        faceImage = uploadBitmap(context, image, "portrait");
        if (SdkSettings.overrideImageHashes) {
            if (!EkycUtils.isEmpty(SdkSettings.portraitImageHash)) {
                faceImage = SdkSettings.portraitImageHash;
            }
        }
        return faceImage;
    }

    /**
     * base64 is sent unchanged as "img". Unlike extractInfo, an identity card gets no "type" key
     * here, whatever identityType is.
     */
    public static String checkCardLiveness(String base64) throws IOException, JSONException {
        try {
            String resultLiveness = "";

            CertificatePinner certificatePinner = new CertificatePinner.Builder().add("api.identity-service.example", certificatePin).build();
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .certificatePinner(certificatePinner)
                    .callTimeout(40000, TimeUnit.MILLISECONDS)
                    .connectTimeout(30000, TimeUnit.MILLISECONDS)
                    .readTimeout(30000, TimeUnit.MILLISECONDS)
                    .writeTimeout(30000, TimeUnit.MILLISECONDS)
                    .build();

            URL urlApi;
            if (SdkSettings.useCustomEndpoints && !EkycUtils.isEmpty(EndpointUrls.cardLivenessUrl)) {
                urlApi = new URL(EndpointUrls.cardLivenessUrl + "?challenge_code=" + SdkSettings.challengeCode);
            } else {
                urlApi = new URL(baseUrl + "/ai/v1/card/liveness" + "?challenge_code=" + SdkSettings.challengeCode);
            }
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("img", base64);
            if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {
                jsonObject.put("type", 5);
            } else if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
                jsonObject.put("type", 6);
            } else if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
                jsonObject.put("type", 7);
            }
            jsonObject.put("client_session", buildClientSession());
            if (SdkSettings.sendCropParam) {
                jsonObject.put("crop_param", CropSettings.cropParams[0] + "," + CropSettings.cropParams[1]);
            } else {
                jsonObject.put("crop_param", "");
            }
            jsonObject.put("token", SdkSettings.token);

            RequestBody requestBody = RequestBody.create(jsonMediaType, jsonObject.toString());
            Request request = new Request.Builder()
                    .header("Content-Type", "application/json")
                    .header("Authorization", SdkSettings.authorization)
                    .header("Token-id", SdkSettings.tokenId)
                    .header("Token-key", SdkSettings.tokenKey)
                    .header("mac-address", SdkSettings.macAddress)
                    .url(urlApi)
                    .method("POST", requestBody)
                    .build();
            Response response = client.newCall(request).execute();
            if (response.body() != null) {
                resultLiveness = response.body().string();
            }

            return resultLiveness;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Clears every image field to "", including farFaceImage, which starts as null. The session is
     * reloaded from SdkSettings rather than cleared, so buildClientSession builds a fresh one only
     * if SdkSettings.clientSession is empty too.
     */
    public static void resetState() {
        frontImage = "";
        backImage = "";
        faceImage = "";
        clientSession = SdkSettings.clientSession;
        nearFaceImage = "";
        farFaceImage = "";
        scan3dData = "";
    }

    /**
     * Saves the bitmap to a file, uploads it as multipart form data and returns the hash the file
     * service assigns. A null or recycled bitmap returns "" before any file or network work.
     * Network failures propagate through sneakyThrow. A reply that is not the expected JSON yields
     * "" after its stack trace is printed.
     */
    public static String uploadBitmap(Context context, Bitmap image, String name) {
        try {
            if (image == null || image.isRecycled()) {
                return "";
            }
            // Encryptor.saveBitmap writes the image and returns its path; that file is what the
            // request body streams.
            String path = Encryptor.saveBitmap(context, image, name);
            File file = new File(path);
            CertificatePinner certificatePinner = new CertificatePinner.Builder().add("api.identity-service.example", certificatePin).build();
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .certificatePinner(certificatePinner)
                    .callTimeout(40000, TimeUnit.MILLISECONDS)
                    .connectTimeout(30000, TimeUnit.MILLISECONDS)
                    .readTimeout(30000, TimeUnit.MILLISECONDS)
                    .writeTimeout(30000, TimeUnit.MILLISECONDS)
                    .build();

            // A random UUID serves as the multipart boundary, which keeps it from matching bytes
            // inside the image.
            String boundary = UUID.randomUUID().toString();

            MultipartBody requestBody = new MultipartBody.Builder(boundary)
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", name + ".jpg", RequestBody.create(MediaType.parse("image/jpg"), file))
                    .addFormDataPart("title", "ocr front")
                    .addFormDataPart("description", "ocr front old type")
                    .build();

            URL urlApi;
            if (SdkSettings.useCustomEndpoints && !EkycUtils.isEmpty(EndpointUrls.addFileUrl)) {
                // Upload URLs get no challenge_code query parameter, unlike the JSON endpoints.
                urlApi = new URL(EndpointUrls.addFileUrl);
            } else {
                urlApi = new URL(baseUrl + "/file-service/v1/addFile");
            }
            // No Content-Type header is set here, because OkHttp derives multipart/form-data with
            // the boundary from the body.
            Request request = new Request.Builder()
                    .header("Authorization", SdkSettings.authorization)
                    .header("Token-id", SdkSettings.tokenId)
                    .header("Token-key", SdkSettings.tokenKey)
                    .header("mac-address", SdkSettings.macAddress)
                    .url(urlApi)
                    .method("POST", requestBody)
                    .build();

            String encoded = "";
            Response response = client.newCall(request).execute();
            try {
                if (response.body() != null) {
                    String resultUploadFile = response.body().string();
                    // Expects a reply shaped like {"object":{"hash":"..."}}. getJSONObject and
                    // getString throw JSONException when a key is missing or has the wrong type,
                    // so the catch below also handles an absent object or hash.
                    JSONObject jOBJMain = new JSONObject(resultUploadFile);
                    if (jOBJMain.getJSONObject("object") != null) {
                        if (jOBJMain.getJSONObject("object").getString("hash") != null)
                            encoded = jOBJMain.getJSONObject("object").getString("hash");
                    }
                }
            } catch (JSONException e) {
                // Only JSON errors are caught here. I/O errors while reading the body go to the
                // outer catch and are rethrown.
                e.printStackTrace();
            }

            // "" means no hash was obtained; callers such as extractInfo treat "" as "no image".
            return encoded;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Uploads a file that already exists at path and returns its hash, or "" on unparseable JSON.
     * It touches none of the static image fields, so the caller decides where the hash goes.
     */
    public static String uploadFile(@NonNull String path, @NonNull String name) {
        try {
            String encoded = "";
            File file = new File(path);
            CertificatePinner certificatePinner = new CertificatePinner.Builder().add("api.identity-service.example", certificatePin).build();
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .certificatePinner(certificatePinner)
                    .callTimeout(40000, TimeUnit.MILLISECONDS)
                    .connectTimeout(30000, TimeUnit.MILLISECONDS)
                    .readTimeout(30000, TimeUnit.MILLISECONDS)
                    .writeTimeout(30000, TimeUnit.MILLISECONDS)
                    .build();

            String boundary = UUID.randomUUID().toString();
            MultipartBody requestBody = new MultipartBody.Builder(boundary)
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", name + ".jpg", RequestBody.create(MediaType.parse("image/jpg"), file))
                    .addFormDataPart("title", "ocr front")
                    .addFormDataPart("description", "ocr front old type")
                    .build();

            URL urlApi;
            if (SdkSettings.useCustomEndpoints && !EkycUtils.isEmpty(EndpointUrls.addFileUrl)) {
                urlApi = new URL(EndpointUrls.addFileUrl);
            } else {
                urlApi = new URL(baseUrl + "/file-service/v1/addFile");
            }
            Request request = new Request.Builder()
                    .header("Authorization", SdkSettings.authorization)
                    .header("Token-id", SdkSettings.tokenId)
                    .header("Token-key", SdkSettings.tokenKey)
                    .header("mac-address", SdkSettings.macAddress)
                    .url(urlApi)
                    .method("POST", requestBody)
                    .build();

            Response response = client.newCall(request).execute();
            try {
                if (response.body() != null) {
                    String resultUploadFile = response.body().string();
                    JSONObject jOBJMain = new JSONObject(resultUploadFile);
                    // This checks for "object" before reading it, which uploadBitmap does not. A
                    // reply without "object" thus returns "" here without raising a JSONException.
                    if (jOBJMain.has("object")) {
                        if (jOBJMain.getJSONObject("object") != null) {
                            if (jOBJMain.getJSONObject("object").getString("hash") != null)
                                encoded = jOBJMain.getJSONObject("object").getString("hash");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return encoded;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the cached session when present. Otherwise it builds one string from the prefix,
     * model, SDK level, platform, a fixed version, MAC address, current time in milliseconds and
     * suffix, joined by underscores. For example, prefix "P", model "Pixel 7", SDK 34, a device,
     * MAC "m" and suffix "S" give "P_Pixel7_34_Device_3.1.6_m_<millis>_S".
     */
    public static String buildClientSession() {
        if (!EkycUtils.isEmpty(clientSession)) {
            return clientSession;
        }
        try {
            String macAddress = SdkSettings.macAddress;
            String deviceInfo = String.valueOf(Build.VERSION.SDK_INT);
            String deviceModel = Build.MODEL;
            // Removes brackets, spaces and the other listed punctuation from the model name, so
            // "Pixel 7 (Pro)" becomes "Pixel7Pro". Hyphens, dots and underscores are kept.
            deviceModel = deviceModel.replaceAll("[\\[\\]^/,'*:!><~@#$%+=?|\"\\\\() ]+", "");
            String platform = "Device";
            if (SdkSettings.isSimulator) {
                platform = "Simulator";
            }
            String version = "3.1.6";
            String timemiles = String.valueOf(System.currentTimeMillis());
            // Writes the same value to SdkSettings.clientSession, so resetState later restores
            // this session instead of forcing a new one.
            SdkSettings.clientSession = clientSession = SdkSettings.clientSessionPrefix + "_" + deviceModel + "_" + deviceInfo + "_" + platform + "_" + version + "_" + macAddress + "_" + timemiles + "_" + SdkSettings.clientSessionSuffix;
        } catch (Exception e) {
            // On failure nothing is assigned, and the method returns the previous, empty
            // clientSession.
            e.printStackTrace();
        }
        return clientSession;
    }

    /**
     * Two codes mean the server could not be reached; every other code, including unknown ones,
     * gets the generic message. A null code throws, because equals is called on it.
     */
    public static String getErrorMessage(Context mContext, String code) {
        Resources res = mContext.getResources();
        if (code.equals("IDG-00000050") || code.equals("IDG-00010004")) {
            return res.getString(R.string.cannot_connect_server);
        } else {
            return res.getString(R.string.other_errors);
        }
    }

    /**
     * Same as getErrorMessage but also maps "IDG-00000500" to the connection message. All other
     * codes get the compare-specific fallback text.
     */
    public static String getCompareErrorMessage(Context mContext, String code) {
        Resources res = mContext.getResources();
        if (code.equals("IDG-00000050") || code.equals("IDG-00010004") || code.equals("IDG-00000500")) {
            return res.getString(R.string.cannot_connect_server);
        } else {
            return res.getString(R.string.other_errors_compare);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so the compiler demands no
        // declaration, while the unchecked cast leaves the runtime type unchanged. The
        // RuntimeException return type exists only so callers can write "throw sneakyThrow(x)";
        // the method never returns normally.
        throw (T) thrown;
    }
}
