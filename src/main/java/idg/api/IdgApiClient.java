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

import d.a0;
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

import util.random.Encryptor;

/**
 * Holds the per-session image hashes and session id in static fields, so every call reads whatever
 * the last upload or resetState left there. Calls from different threads share and overwrite the
 * same state.
 */
public class IdgApiClient {
    public static String baseUrl = "https://api.identity-service.example";
    /**
     * This pin is applied only to the literal host name used in each method below, not to the host
     * in baseUrl or in a custom endpoint. Changing the host in one place means changing it in the
     * other.
     */
    public static String certificatePin = "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=";
    public static final s jsonMediaType = s.b("application/json; charset=utf-8");
    public static String frontImage = "";
    public static String backImage = "";
    public static String faceImage = "";
    public static String clientSession = "";
    public static String nearFaceImage = "";
    /**
     * Unlike the other image fields this one starts as null, not empty. It becomes empty only
     * after resetState has run.
     */
    public static String farFaceImage;
    public static String scan3dData = "";

    /**
     * Sends the front image hash to the OCR front endpoint. It relies on processFrontImage having
     * set frontImage first. Returns the raw response text, or an empty string when response.g is
     * null. I/O and JSON failures are rethrown as they are, as the throws clause declares.
     */
    public static String extractFrontInfo(int cardType) throws IOException, JSONException {
        try {
            String resultExtractFrontInfo = "";

            List<f.b_2> certificate = new ArrayList<>();
            // A new pinned client is built on every call, so a change to certificatePin takes
            // effect on the next request. The first duration is 40 s and the other three are 30 s
            // each.
            for (String pin : new String[]{certificatePin}) {
                certificate.add(new f.b_2("api.identity-service.example", pin));
            }

            f certificatePinner = new f(new LinkedHashSet<>(certificate), null);
            u client = new u(new u.b_2(new u())
                    .a(certificatePinner)
                    .a(40000, TimeUnit.MILLISECONDS)
                    .b(30000, TimeUnit.MILLISECONDS)
                    .c(30000, TimeUnit.MILLISECONDS)
                    .d(30000, TimeUnit.MILLISECONDS));

            URL urlApi;
            // The custom URL is used only when the switch is on and the URL is not empty;
            // otherwise the built-in path under baseUrl is used. A "?" is always appended, so a
            // custom URL must not already carry a query string. For example, challenge code "abc"
            // gives ".../ai/v1/ocr/id/front?challenge_code=abc".
            if (SdkSettings.useCustomEndpoints && !EkycUtils.isEmpty(EndpointUrls.ocrFrontUrl)) {
                urlApi = new URL(EndpointUrls.ocrFrontUrl + "?challenge_code=" + SdkSettings.challengeCode);
            } else {
                urlApi = new URL(baseUrl + "/ai/v1/ocr/id/front" + "?challenge_code=" + SdkSettings.challengeCode);
            }
            JSONObject jsonObject = new JSONObject();

            // cardType is sent exactly as given here. extractInfo and checkCardLiveness instead
            // work it out from SdkSettings.documentType.
            jsonObject.put("type", cardType);
            jsonObject.put("img_front", frontImage);
            jsonObject.put("client_session", buildClientSession());
            jsonObject.put("token", SdkSettings.token);
            if (SdkSettings.sendCropParam) {
                // The first two crop values are joined with a comma. For example, 10 and 20 give
                // "10,20". When the flag is off the key is still sent, with an empty value.
                jsonObject.put("crop_param", CropSettings.cropParams[0] + "," + CropSettings.cropParams[1]);
            } else {
                jsonObject.put("crop_param", "");
            }
            jsonObject.put("validate_postcode", SdkSettings.validatePostcode);
            z requestBody = z.a(jsonMediaType, jsonObject.toString());
            x request = new x.a_2()
                    .a("Content-Type", "application/json")
                    .a("Authorization", SdkSettings.authorization)
                    .a("Token-id", SdkSettings.tokenId)
                    .a("Token-key", SdkSettings.tokenKey)
                    .a("mac-address", SdkSettings.macAddress)
                    .a(urlApi)
                    .a("POST", requestBody)
                    .a();
            a0 response = ((w) client.a(request)).a();
            if (response.g != null) {
                resultExtractFrontInfo = response.g.l();
            }
            String logTag = "resultExtractFrontInfo: " + resultExtractFrontInfo;
            return resultExtractFrontInfo;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sends front and, when present, back image hashes to the full OCR endpoint. The response is
     * returned in the same way as in extractFrontInfo.
     */
    public static String extractInfo() {
        try {
            String resultExtractInfo = "";
            List<f.b_2> certificate = new ArrayList<>();
            for (String pin : new String[]{certificatePin}) {
                certificate.add(new f.b_2("api.identity-service.example", pin));
            }
            f certificatePinner = new f(new LinkedHashSet<>(certificate), null);
            u client = new u(new u.b_2(new u())
                    .a(certificatePinner)
                    .a(40000, TimeUnit.MILLISECONDS)
                    .b(30000, TimeUnit.MILLISECONDS)
                    .c(30000, TimeUnit.MILLISECONDS)
                    .d(30000, TimeUnit.MILLISECONDS));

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
            // The back side is optional. An empty backImage, for example when processBackImage was
            // never called after resetState, leaves "img_back" out.
            if (!backImage.equals("")) {
                jsonObject.put("img_back", backImage);
            }
            if (SdkSettings.sendCropParam) {
                jsonObject.put("crop_param", CropSettings.cropParams[0] + "," + CropSettings.cropParams[1]);
            } else {
                jsonObject.put("crop_param", "");
            }
            jsonObject.put("validate_postcode", SdkSettings.validatePostcode);
            jsonObject.put("client_session", buildClientSession());
            jsonObject.put("token", SdkSettings.token);
            z requestBody = z.a(jsonMediaType, jsonObject.toString());
            x request = new x.a_2()
                    .a("Content-Type", "application/json")
                    .a("Authorization", SdkSettings.authorization)
                    .a("Token-id", SdkSettings.tokenId)
                    .a("Token-key", SdkSettings.tokenKey)
                    .a("mac-address", SdkSettings.macAddress)
                    .a(urlApi)
                    .a("POST", requestBody)
                    .a();
            a0 response = ((w) client.a(request)).a();

            if (response.g != null) {
                resultExtractInfo = response.g.l();
            }

            String logTag = "resultExtractInfo: " + resultExtractInfo;
            return resultExtractInfo;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Compares a card image with a face image. A non-empty SdkSettings.compareFrontImage takes
     * precedence over the uploaded frontImage.
     */
    public static String compareFaces() {
        try {
            String resultCompare = "";
            long lStartTime = System.currentTimeMillis();
            List<f.b_2> certificate = new ArrayList<>();
            for (String pin : new String[]{certificatePin}) {
                certificate.add(new f.b_2("api.identity-service.example", pin));
            }

            f certificatePinner = new f(new LinkedHashSet<>(certificate), null);
            u client = new u(new u.b_2(new u())
                    .a(certificatePinner)
                    .a(40000, TimeUnit.MILLISECONDS)
                    .b(30000, TimeUnit.MILLISECONDS)
                    .c(30000, TimeUnit.MILLISECONDS)
                    .d(30000, TimeUnit.MILLISECONDS));

            URL urlApi;
            if (SdkSettings.useCustomEndpoints && !EkycUtils.isEmpty(EndpointUrls.compareUrl)) {
                urlApi = new URL(EndpointUrls.compareUrl + "?challenge_code=" + SdkSettings.challengeCode);
            } else {
                urlApi = new URL(baseUrl + "/ai/v1/face/compare" + "?challenge_code=" + SdkSettings.challengeCode);
            }

            JSONObject jsonObject = new JSONObject();

            if (!EkycUtils.isEmpty(SdkSettings.compareFrontImage)) {
                jsonObject.put("img_front", SdkSettings.compareFrontImage);
            } else {
                jsonObject.put("img_front", frontImage);
            }
            // When no portrait was uploaded, the far face image is used instead. If resetState has
            // never run, farFaceImage is still null.
            if (!EkycUtils.isEmpty(faceImage)) {
                jsonObject.put("img_face", faceImage);
            } else {
                jsonObject.put("img_face", farFaceImage);
            }
            jsonObject.put("client_session", buildClientSession());
            jsonObject.put("token", SdkSettings.token);
            z requestBody = z.a(jsonMediaType, jsonObject.toString());
            x request = new x.a_2()
                    .a("Content-Type", "application/json")
                    .a("Authorization", SdkSettings.authorization)
                    .a("Token-id", SdkSettings.tokenId)
                    .a("Token-key", SdkSettings.tokenKey)
                    .a("mac-address", SdkSettings.macAddress)
                    .a(urlApi)
                    .a("POST", requestBody)
                    .a();
            a0 response = ((w) client.a(request)).a();
            if (response.g != null) {
                resultCompare = response.g.l();
            }
            long lEndTime = System.currentTimeMillis();
            long difference = lEndTime - lStartTime;

            String logTag = "resultCompare: " + resultCompare;
            String logTag1 = "time Compare: " + difference;

            return resultCompare;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * 2D liveness uses only the portrait hash in faceImage, with no fallback to farFaceImage,
     * unlike compareFaces and checkMaskedFace.
     */
    public static String checkLiveness() {
        try {
            String resultLiveness = "";
            long lStartTime = System.currentTimeMillis();

            List<f.b_2> certificate = new ArrayList<>();
            for (String pin : new String[]{certificatePin}) {
                certificate.add(new f.b_2("api.identity-service.example", pin));
            }

            f certificatePinner = new f(new LinkedHashSet<>(certificate), null);
            u client = new u(new u.b_2(new u())
                    .a(certificatePinner)
                    .a(40000, TimeUnit.MILLISECONDS)
                    .b(30000, TimeUnit.MILLISECONDS)
                    .c(30000, TimeUnit.MILLISECONDS)
                    .d(30000, TimeUnit.MILLISECONDS));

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
            z requestBody = z.a(jsonMediaType, jsonObject.toString());
            x request = new x.a_2()
                    .a("Content-Type", "application/json")
                    .a("Authorization", SdkSettings.authorization)
                    .a("Token-id", SdkSettings.tokenId)
                    .a("Token-key", SdkSettings.tokenKey)
                    .a("mac-address", SdkSettings.macAddress)
                    .a(urlApi)
                    .a("POST", requestBody)
                    .a();
            a0 response = ((w) client.a(request)).a();
            if (response.g != null) {
                resultLiveness = response.g.l();
            }

            long lEndTime = System.currentTimeMillis();
            long difference = lEndTime - lStartTime;

            String logTag = "result Liveness: " + resultLiveness;
            String logTag1 = "time Liveness: " + difference;

            return resultLiveness;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * 3D liveness sends the far image, the near image and the scan data together. All three must
     * be set before calling, or they go out as whatever resetState left.
     */
    public static String checkLiveness3d() {
        try {
            String resultLiveness = "";
            long lStartTime;
            List<f.b_2> certificate = new ArrayList<>();
            for (String pin : new String[]{certificatePin}) {
                certificate.add(new f.b_2("api.identity-service.example", pin));
            }

            f certificatePinner = new f(new LinkedHashSet<>(certificate), null);
            u client = new u(new u.b_2(new u())
                    .a(certificatePinner)
                    .a(40000, TimeUnit.MILLISECONDS)
                    .b(30000, TimeUnit.MILLISECONDS)
                    .c(30000, TimeUnit.MILLISECONDS)
                    .d(30000, TimeUnit.MILLISECONDS));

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
            z requestBody = z.a(jsonMediaType, jsonObject.toString());
            String logParam = "param Liveness: " + jsonObject.toString();
            x request = new x.a_2()
                    .a("Content-Type", "application/json")
                    .a("Authorization", SdkSettings.authorization)
                    .a("Token-id", SdkSettings.tokenId)
                    .a("Token-key", SdkSettings.tokenKey)
                    .a("mac-address", SdkSettings.macAddress)
                    .a(urlApi)
                    .a("POST", requestBody)
                    .a();

            // Timing starts here, just before the call, so it covers only the request itself. The
            // other methods start their clocks before the client is built.
            lStartTime = System.currentTimeMillis();
            a0 response = ((w) client.a(request)).a();
            if (response.g != null) {
                resultLiveness = response.g.l();
            }
            long lEndTime = System.currentTimeMillis();
            long difference = lEndTime - lStartTime;
            String logTag1 = "time Liveness: " + difference;
            String logTag = "result Liveness: " + resultLiveness;

            return resultLiveness;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Verifies the portrait against id_card, id_type and unit from SdkSettings. No "token" field
     * is sent on this endpoint.
     */
    public static String verifyFace() {
        try {
            String resultValidate = "";
            long lStartTime = System.currentTimeMillis();
            List<f.b_2> certificate = new ArrayList<>();
            for (String pin : new String[]{certificatePin}) {
                certificate.add(new f.b_2("api.identity-service.example", pin));
            }

            f certificatePinner = new f(new LinkedHashSet<>(certificate), null);
            u client = new u(new u.b_2(new u())
                    .a(certificatePinner)
                    .a(40000, TimeUnit.MILLISECONDS)
                    .b(30000, TimeUnit.MILLISECONDS)
                    .c(30000, TimeUnit.MILLISECONDS)
                    .d(30000, TimeUnit.MILLISECONDS));

            URL urlApi;
            if (SdkSettings.useCustomEndpoints && !EkycUtils.isEmpty(EndpointUrls.verifyFaceUrl)) {
                urlApi = new URL(EndpointUrls.verifyFaceUrl + "?challenge_code=" + SdkSettings.challengeCode);
            } else {
                urlApi = new URL(baseUrl + "/face-service/face/verify" + "?challenge_code=" + SdkSettings.challengeCode);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("img", faceImage);
            jsonObject.put("id_card", SdkSettings.idCard);
            jsonObject.put("client_session", buildClientSession());
            jsonObject.put("id_type", SdkSettings.idType);
            jsonObject.put("unit", SdkSettings.unit);

            z requestBody = z.a(jsonMediaType, jsonObject.toString());
            x request = new x.a_2()
                    .a("Content-Type", "application/json")
                    .a("Authorization", SdkSettings.authorization)
                    .a("Token-id", SdkSettings.tokenId)
                    .a("Token-key", SdkSettings.tokenKey)
                    .a("mac-address", SdkSettings.macAddress)
                    .a(urlApi)
                    .a("POST", requestBody)
                    .a();
            a0 response = ((w) client.a(request)).a();
            if (response.g != null) {
                resultValidate = response.g.l();
            }
            long lEndTime = System.currentTimeMillis();
            long difference = lEndTime - lStartTime;

            String logTag = "result verify: " + resultValidate;
            String logTag1 = "time verify: " + difference;

            return resultValidate;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Registers a face with the given customer data. customerInformation must not be null, because
     * toJSON is called on it directly. No "token" field is sent here.
     */
    public static String addFace(CustomerInformation customerInformation) throws IOException, JSONException {
        try {
            String resultValidate = "";
            long lStartTime = System.currentTimeMillis();
            List<f.b_2> certificate = new ArrayList<>();
            for (String pin : new String[]{certificatePin}) {
                certificate.add(new f.b_2("api.identity-service.example", pin));
            }

            f certificatePinner = new f(new LinkedHashSet<>(certificate), null);
            u client = new u(new u.b_2(new u())
                    .a(certificatePinner)
                    .a(40000, TimeUnit.MILLISECONDS)
                    .b(30000, TimeUnit.MILLISECONDS)
                    .c(30000, TimeUnit.MILLISECONDS)
                    .d(30000, TimeUnit.MILLISECONDS));

            URL urlApi;
            if (SdkSettings.useCustomEndpoints && !EkycUtils.isEmpty(EndpointUrls.addFaceUrl)) {
                urlApi = new URL(EndpointUrls.addFaceUrl + "?challenge_code=" + SdkSettings.challengeCode);
            } else {
                urlApi = new URL(baseUrl + "/face-service/face/add" + "?challenge_code=" + SdkSettings.challengeCode);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bbox", (Object) null);
            jsonObject.put("landmark", (Object) null);
            jsonObject.put("customer_information", customerInformation.toJSON());
            jsonObject.put("unit", SdkSettings.unit);
            jsonObject.put("client_session", buildClientSession());

            z requestBody = z.a(jsonMediaType, jsonObject.toString());
            x request = new x.a_2()
                    .a("Content-Type", "application/json")
                    .a("Authorization", SdkSettings.authorization)
                    .a("Token-id", SdkSettings.tokenId)
                    .a("Token-key", SdkSettings.tokenKey)
                    .a("mac-address", SdkSettings.macAddress)
                    .a(urlApi)
                    .a("POST", requestBody)
                    .a();
            a0 response = ((w) client.a(request)).a();
            if (response.g != null) {
                resultValidate = response.g.l();
            }
            long lEndTime = System.currentTimeMillis();
            long difference = lEndTime - lStartTime;

            String logTag = "result add face: " + resultValidate;
            String logTag1 = "time add face: " + difference;

            return resultValidate;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Checks the face image for a mask, falling back to farFaceImage when no portrait hash is set.
     */
    public static String checkMaskedFace() {
        try {
            String resultCheckMasked = "";
            long lStartTime = System.currentTimeMillis();
            List<f.b_2> certificate = new ArrayList<>();
            for (String pin : new String[]{certificatePin}) {
                certificate.add(new f.b_2("api.identity-service.example", pin));
            }

            f certificatePinner = new f(new LinkedHashSet<>(certificate), null);
            u client = new u(new u.b_2(new u())
                    .a(certificatePinner)
                    .a(40000, TimeUnit.MILLISECONDS)
                    .b(30000, TimeUnit.MILLISECONDS)
                    .c(30000, TimeUnit.MILLISECONDS)
                    .d(30000, TimeUnit.MILLISECONDS));

            URL urlApi;
            if (SdkSettings.useCustomEndpoints && !EkycUtils.isEmpty(EndpointUrls.maskUrl)) {
                urlApi = new URL(EndpointUrls.maskUrl + "?challenge_code=" + SdkSettings.challengeCode);
            } else {
                urlApi = new URL(baseUrl + "/ai/v1/face/mask" + "?challenge_code=" + SdkSettings.challengeCode);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("face_bbox", (Object) null);
            jsonObject.put("face_lmark", (Object) null);
            if (!EkycUtils.isEmpty(faceImage)) {
                jsonObject.put("img", faceImage);
            } else {
                jsonObject.put("img", farFaceImage);
            }
            jsonObject.put("client_session", buildClientSession());
            jsonObject.put("token", SdkSettings.token);
            z requestBody = z.a(jsonMediaType, jsonObject.toString());
            x request = new x.a_2()
                    .a("Content-Type", "application/json")
                    .a("Authorization", SdkSettings.authorization)
                    .a("Token-id", SdkSettings.tokenId)
                    .a("Token-key", SdkSettings.tokenKey)
                    .a("mac-address", SdkSettings.macAddress)
                    .a(urlApi)
                    .a("POST", requestBody)
                    .a();

            a0 response = ((w) client.a(request)).a();
            if (response.g != null) {
                resultCheckMasked = response.g.l();
            }
            long lEndTime = System.currentTimeMillis();
            long difference = lEndTime - lStartTime;

            String logTag = "result masked face: " + resultCheckMasked;
            String logTag1 = "time masked face: " + difference;

            return resultCheckMasked;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Starting point of a capture flow. resetState runs first, so this wipes the back, portrait,
     * near, far and 3D data. The front must therefore be processed before the others, not after
     * them.
     */
    public static String processFrontImage(Context context, Bitmap image) throws IOException {
        resetState();
        frontImage = uploadBitmap(context, image, "front");
        // The upload always runs. A non-empty preset hash then replaces its result, and an empty
        // preset keeps the uploaded hash.
        if (SdkSettings.overrideImageHashes) {
            if (!EkycUtils.isEmpty(SdkSettings.frontImageHash)) {
                frontImage = SdkSettings.frontImageHash;
            }
        }
        return frontImage;
    }

    /**
     * Does not reset anything, so a back hash set here survives until the next processFrontImage
     * call.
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
     * Stores the portrait hash that the face calls read from faceImage. A failed or skipped upload
     * leaves it empty.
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
            long lStartTime = System.currentTimeMillis();
            List<f.b_2> certificate = new ArrayList<>();
            for (String pin : new String[]{certificatePin}) {
                certificate.add(new f.b_2("api.identity-service.example", pin));
            }

            f certificatePinner = new f(new LinkedHashSet<>(certificate), null);
            u client = new u(new u.b_2(new u())
                    .a(certificatePinner)
                    .a(40000, TimeUnit.MILLISECONDS)
                    .b(30000, TimeUnit.MILLISECONDS)
                    .c(30000, TimeUnit.MILLISECONDS)
                    .d(30000, TimeUnit.MILLISECONDS));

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

            z requestBody = z.a(jsonMediaType, jsonObject.toString());
            x request = new x.a_2()
                    .a("Content-Type", "application/json")
                    .a("Authorization", SdkSettings.authorization)
                    .a("Token-id", SdkSettings.tokenId)
                    .a("Token-key", SdkSettings.tokenKey)
                    .a("mac-address", SdkSettings.macAddress)
                    .a(urlApi)
                    .a("POST", requestBody)
                    .a();
            a0 response = ((w) client.a(request)).a();
            if (response.g != null) {
                resultLiveness = response.g.l();
            }

            long lEndTime = System.currentTimeMillis();
            long difference = lEndTime - lStartTime;

            String logTag1 = "result Liveness Card: " + resultLiveness;
            String logTag = "time Liveness Card: " + difference;

            return resultLiveness;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Clears every image field to empty and reloads the session id from SdkSettings. If
     * SdkSettings.clientSession is empty, the next buildClientSession call makes a new id.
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
     * Writes the bitmap to a file, uploads it as multipart form data and returns the "hash" from
     * the response. Returns an empty string for a null or recycled bitmap, which is checked before
     * any file or network work, and also when the response has no usable hash.
     */
    public static String uploadBitmap(Context context, Bitmap image, String name) {
        try {
            long lStartTime = System.currentTimeMillis();
            if (image == null || image.isRecycled()) {
                return "";
            }
            // The bitmap is saved to disk first because the file part below is built from a File,
            // not from memory.
            String path = Encryptor.saveBitmap(context, image, name);
            File file = new File(path);
            List<f.b_2> certificate = new ArrayList<>();
            for (String pin : new String[]{certificatePin}) {
                certificate.add(new f.b_2("api.identity-service.example", pin));
            }
            f certificatePinner = new f(new LinkedHashSet<>(certificate), null);
            u client = new u(new u.b_2(new u())
                    .a(certificatePinner)
                    .a(40000, TimeUnit.MILLISECONDS)
                    .b(30000, TimeUnit.MILLISECONDS)
                    .c(30000, TimeUnit.MILLISECONDS)
                    .d(30000, TimeUnit.MILLISECONDS));

            // A fresh random boundary per request keeps it from matching any bytes of the image.
            String boundary = UUID.randomUUID().toString();
            s mixedType = t.e;

            List<t.a_2> parts = new ArrayList<>();
            h output = h.c(boundary);
            s formType = t.f;
            if (formType == null) throw new NullPointerException("type == null");
            if (!formType.b.equals("multipart")) {
                throw new IllegalArgumentException("multipart != " + formType);
            }

            // The part is always named with a ".jpg" suffix and typed image/jpg, whatever the
            // saved file holds. The title and description parts are fixed strings.
            parts.add(t.a_2.a("file", name + ".jpg", z.a(s.b("image/jpg"), file)));
            parts.add(t.a_2.a("title", null, z.a(null, "ocr front")));
            parts.add(t.a_2.a("description", null, z.a(null, "ocr front old type")));
            if (parts.isEmpty()) {
                throw new IllegalStateException("Multipart body must have at least one part.");
            }
            t requestBody = new t(output, formType, parts);

            URL urlApi;
            // Unlike the JSON endpoints, no challenge_code is appended to the upload URL.
            if (SdkSettings.useCustomEndpoints && !EkycUtils.isEmpty(EndpointUrls.addFileUrl)) {
                urlApi = new URL(EndpointUrls.addFileUrl);
            } else {
                urlApi = new URL(baseUrl + "/file-service/v1/addFile");
            }
            x request = new x.a_2()
                    .a("Authorization", SdkSettings.authorization)
                    .a("Token-id", SdkSettings.tokenId)
                    .a("Token-key", SdkSettings.tokenKey)
                    .a("mac-address", SdkSettings.macAddress)
                    .a(urlApi)
                    .a("POST", requestBody)
                    .a();

            String encoded = "";
            a0 response = ((w) client.a(request)).a();
            try {
                if (response.g != null) {
                    String resultUploadFile = response.g.l();
                    String logTag = "Check Log " + resultUploadFile;
                    // With org.json, getJSONObject and getString throw JSONException when the key
                    // is missing, so a reply without "object" or "hash" ends up here. The catch
                    // covers only JSONException; I/O failures still go to the outer handler and
                    // are rethrown.
                    JSONObject jOBJMain = new JSONObject(resultUploadFile);
                    // Unlike uploadFile, there is no has("object") check here, so a missing object
                    // reaches the catch.
                    if (jOBJMain.getJSONObject("object") != null) {
                        if (jOBJMain.getJSONObject("object").getString("hash") != null)
                            encoded = jOBJMain.getJSONObject("object").getString("hash");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            long lEndTime = System.currentTimeMillis();
            long difference = lEndTime - lStartTime;
            String logTag1 = "hash " + name + " : " + encoded;
            String logTag = "time get hash : " + difference;

            return encoded;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Same upload as uploadBitmap, but from an existing file path, so it neither checks nor writes
     * a bitmap. Both arguments must be non-null.
     */
    public static String uploadFile(@NonNull String path, @NonNull String name) {
        try {
            String encoded = "";
            long lStartTime = System.currentTimeMillis();
            File file = new File(path);
            List<f.b_2> certificate = new ArrayList<>();
            for (String pin : new String[]{certificatePin}) {
                certificate.add(new f.b_2("api.identity-service.example", pin));
            }
            f certificatePinner = new f(new LinkedHashSet<>(certificate), null);
            u client = new u(new u.b_2(new u())
                    .a(certificatePinner)
                    .a(40000, TimeUnit.MILLISECONDS)
                    .b(30000, TimeUnit.MILLISECONDS)
                    .c(30000, TimeUnit.MILLISECONDS)
                    .d(30000, TimeUnit.MILLISECONDS));

            String boundary = UUID.randomUUID().toString();
            s mixedType = t.e;

            List<t.a_2> parts = new ArrayList<>();
            h output = h.c(boundary);
            s formType = t.f;
            if (formType == null) throw new NullPointerException("type == null");
            if (!formType.b.equals("multipart")) {
                throw new IllegalArgumentException("multipart != " + formType);
            }

            parts.add(t.a_2.a("file", name + ".jpg", z.a(s.b("image/jpg"), file)));
            parts.add(t.a_2.a("title", null, z.a(null, "ocr front")));
            parts.add(t.a_2.a("description", null, z.a(null, "ocr front old type")));
            if (parts.isEmpty()) {
                throw new IllegalStateException("Multipart body must have at least one part.");
            }
            t requestBody = new t(output, formType, parts);

            URL urlApi;
            if (SdkSettings.useCustomEndpoints && !EkycUtils.isEmpty(EndpointUrls.addFileUrl)) {
                urlApi = new URL(EndpointUrls.addFileUrl);
            } else {
                urlApi = new URL(baseUrl + "/file-service/v1/addFile");
            }
            x request = new x.a_2()
                    .a("Authorization", SdkSettings.authorization)
                    .a("Token-id", SdkSettings.tokenId)
                    .a("Token-key", SdkSettings.tokenKey)
                    .a("mac-address", SdkSettings.macAddress)
                    .a(urlApi)
                    .a("POST", requestBody)
                    .a();

            a0 response = ((w) client.a(request)).a();
            try {
                if (response.g != null) {
                    String resultUploadFile = response.g.l();
                    String logTag = "Check Log " + resultUploadFile;
                    JSONObject jOBJMain = new JSONObject(resultUploadFile);
                    // Checking has("object") first means a reply without it returns an empty hash
                    // quietly, with no stack trace.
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

            long lEndTime = System.currentTimeMillis();
            long difference = lEndTime - lStartTime;
            String logTag1 = "hash " + name + " : " + encoded;
            String logTag = "time get hash : " + difference;

            return encoded;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the cached session id when there is one. Otherwise it builds one and stores it in
     * both this class and SdkSettings, so later calls and resetState reuse it.
     */
    public static String buildClientSession() {
        if (!EkycUtils.isEmpty(clientSession)) {
            return clientSession;
        }
        try {
            String macAddress = SdkSettings.macAddress;
            String deviceInfo = String.valueOf(Build.VERSION.SDK_INT);
            String deviceModel = Build.MODEL;
            // Brackets, punctuation and spaces are stripped from the model name, so the
            // underscore-separated id stays easy to split. For example, "Pixel 7 (Pro)" becomes
            // "Pixel7Pro".
            deviceModel = deviceModel.replaceAll("[\\[\\]^/,'*:!><~@#$%+=?|\"\\\\() ]+", "");
            String platform = "Device";
            if (SdkSettings.isSimulator) {
                platform = "Simulator";
            }
            String version = "3.1.6";
            String timemiles = String.valueOf(System.currentTimeMillis());
            // The shape is prefix_model_sdk_platform_version_mac_millis_suffix, for example
            // "P_Pixel7Pro_33_Device_3.1.6_<mac>_1700000000000_S". The millisecond field makes
            // each new id differ.
            SdkSettings.clientSession = clientSession = SdkSettings.clientSessionPrefix + "_" + deviceModel + "_" + deviceInfo + "_" + platform + "_" + version + "_" + macAddress + "_" + timemiles + "_" + SdkSettings.clientSessionSuffix;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clientSession;
    }

    /**
     * code must not be null, since equals is called on it. Only these two codes map to the
     * connection message; every other code gets the generic one.
     */
    public static String getErrorMessage(Context mContext, String code) {
        Resources res = mContext.getResources();
        if (code.equals("IDG-00000050") || code.equals("IDG-00010004")) {
            return res.getString(R.string.cannot_connect_server);
        } else {
            return res.getString(R.string.other_errors);
        }
    }

    public static String getCompareErrorMessage(Context mContext, String code) {
        Resources res = mContext.getResources();
        // This adds "IDG-00000500" to the connection codes and uses a compare-specific fallback
        // message.
        if (code.equals("IDG-00000050") || code.equals("IDG-00010004") || code.equals("IDG-00000500")) {
            return res.getString(R.string.cannot_connect_server);
        } else {
            return res.getString(R.string.other_errors_compare);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable, checked or not, is thrown
        // unchanged. The RuntimeException return type exists only so callers can write "throw
        // sneakyThrow(...)"; this method never returns.
        throw (T) thrown;
    }
}
