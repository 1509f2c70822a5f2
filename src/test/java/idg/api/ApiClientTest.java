/*
 * Calls the static methods of IdgApiClient and FaceApiClient against an IdentityServerStub and
 * checks both what they send and what they return. setUp points both clients' base URLs at the
 * stub and clears the client's state, while tearDown restores the URLs, blanks every static
 * setting and custom endpoint, and clears the state again. Uploaded bitmaps are compared by
 * SHA-256 of the files the client writes under Encryptor's preview paths, and received() lets
 * tests assert each request's URI, body and authorization. Replies are JSON with a message and an
 * object, which object() unwraps after asserting success.
 */
package idg.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.model.CustomerInformation;
import com.telviren.idg.sdk.utils.SDKEnum;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import app.ekyc.ui2.SdkSettings;
import idg.crop.CropSettings;
import idg.stub.IdentityServerStub;
import idg.stub.IdentityServerStub.Received;
import idg.ui2.EndpointUrls;
import util.random.Encryptor;

/** The two API clients against the identity-server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    IdentityServerStub server;
    Context context;
    String idgUrl, faceUrl;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = IdentityServerStub.start(0, Path.of("stubs/server/card-record.json"));
        // The original URLs are saved for tearDown before both clients are pointed at the stub.
        idgUrl = IdgApiClient.baseUrl;
        faceUrl = FaceApiClient.baseUrl;
        IdgApiClient.baseUrl = FaceApiClient.baseUrl = server.baseUrl();
        SdkSettings.authorization = "Bearer test";
        SdkSettings.clientSession = "";
        // Clears state the client keeps between calls, so no image hash or session from an earlier
        // test leaks in.
        IdgApiClient.resetState();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        IdgApiClient.baseUrl = idgUrl;
        FaceApiClient.baseUrl = faceUrl;
        // Every static setting a test may change is blanked, since the next test class sees the
        // same values.
        SdkSettings.authorization = SdkSettings.challengeCode = SdkSettings.idCard = SdkSettings.macAddress = "";
        SdkSettings.clientSessionPrefix = SdkSettings.clientSessionSuffix = SdkSettings.clientSession = "";
        SdkSettings.useCustomEndpoints = SdkSettings.sendCropParam = SdkSettings.isSimulator = false;
        SdkSettings.documentType = SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue();
        SdkSettings.identityType = 0;
        // An empty two-element array replaces the crop values
        // checksSendWhatTheCodeBuildsAndReturnTheReply sets.
        CropSettings.cropParams = new int[2];
        // Sets each public field of EndpointUrls to "" by reflection, which only works while all
        // of them are static String fields.
        for (var f : EndpointUrls.class.getFields()) f.set(null, "");
        IdgApiClient.resetState();
    }

    /** A diagonal grey ramp: not one colour, so it passes as live and matches itself. */
    static Bitmap ramp() {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // (x*3 + y) * 0x010101 copies one grey level into red, green and blue; the largest level
        // is 63*3 + 47 = 236, so no channel spills into the next, and x = 10, y = 5 gives
        // 0xFF232323.
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) b.setPixel(x, y, 0xFF000000 | (x * 3 + y) * 0x010101);
        return b;
    }

    String sha256(String name) throws Exception {
        // Hashes the file the client saved under name, formatted as lowercase hex.
        byte[] bytes = Files.readAllBytes(Path.of(Encryptor.getPreviewPath(context, name)));
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    Received last() {
        List<Received> all = server.received();
        // Fails when no request has been received yet.
        return all.get(all.size() - 1);
    }

    static String message(String reply) throws Exception {
        return new JSONObject(reply).getString("message");
    }

    static JSONObject object(String reply) throws Exception {
        // Asserts the reply succeeded before handing back its object.
        assertEquals(IdentityServerStub.OK, message(reply));
        return new JSONObject(reply).getJSONObject("object");
    }

    @Test
    public void imagesGoUpAndTheirHashesComeBack() throws Exception {
        String front = IdgApiClient.processFrontImage(context, ramp()), rear = IdgApiClient.processBackImage(context, ramp());
        String portrait = IdgApiClient.processPortraitImage(context, ramp());
        // Each process call returns the hex SHA-256 of the file it saved for that side.
        assertEquals(sha256("front") + sha256("rear") + sha256("portrait"), front + rear + portrait);
        // Uploading an existing file again returns the same hash.
        assertEquals(rear, IdgApiClient.uploadFile(Encryptor.getPreviewPath(context, "rear"), "copy"));

        // A recycled or null bitmap returns "" without sending any request, so the count is
        // unchanged.
        int count = server.received().size();
        Bitmap recycled = ramp();
        recycled.recycle();
        assertEquals("", IdgApiClient.processBackImage(context, recycled));
        assertEquals("", IdgApiClient.processPortraitImage(context, null));
        assertEquals(count, server.received().size());
    }

    @Test
    public void checksSendWhatTheCodeBuildsAndReturnTheReply() throws Exception {
        // With sendCropParam on, the crop values travel in the body as "10,20".
        SdkSettings.sendCropParam = true;
        CropSettings.cropParams = new int[]{10, 20};
        SdkSettings.identityType = SDKEnum.TypeIdentity.CCGC.getValue();
        String front = IdgApiClient.processFrontImage(context, ramp());
        IdgApiClient.processBackImage(context, ramp());
        IdgApiClient.processPortraitImage(context, ramp());

        assertEquals("079301004217", object(IdgApiClient.extractFrontInfo(-1)).getString("id"));
        // The type passed to extractFrontInfo is sent as is, here -1.
        assertTrue(last().body().matches(".*\"type\":-1,.*\"crop_param\":\"10,20\".*"));
        assertTrue(object(IdgApiClient.extractInfo()).has("issue_date"));
        // With identityType CCGC, extractInfo sent type 9.
        assertEquals(9, new JSONObject(last().body()).getInt("type"));
        assertEquals("success", object(IdgApiClient.checkCardLiveness(front)).getString("liveness"));
        assertEquals("MATCH", object(IdgApiClient.compareFaces()).getString("msg"));
        assertEquals("success", object(IdgApiClient.checkLiveness()).getString("liveness"));
        assertEquals("no", object(IdgApiClient.checkMaskedFace()).getString("masked"));

        CustomerInformation customer = new CustomerInformation();
        customer.setId("079301004217");
        assertEquals(1, object(IdgApiClient.addFace(customer)).getInt("images"));
        // verifyFace takes the card id from SdkSettings.idCard.
        SdkSettings.idCard = "079301004217";
        assertEquals("MATCH", object(IdgApiClient.verifyFace()).getString("msg"));
    }

    @Test
    public void customEndpointsAndChallengeCodeShapeTheUrls() throws Exception {
        SdkSettings.useCustomEndpoints = true;
        SdkSettings.challengeCode = "abc";
        String[] names = {"addFile", "ocrFront", "ocr", "cardLiveness", "compare", "liveness", "mask", "verifyFace", "addFace", "liveness3d"};
        String[] paths = {"file-service/v1/addFile", "ai/v1/ocr/id/front", "ai/v1/ocr/id", "ai/v1/card/liveness", "ai/v1/face/compare",
                "ai/v1/face/liveness", "ai/v1/face/mask", "face-service/face/verify", "face-service/face/add", "ai/v1/face/liveness-3d"};
        // Each name plus "Url" is a field of EndpointUrls, set to a path under /x/ on the stub.
        for (int i = 0; i < names.length; i++) EndpointUrls.class.getField(names[i] + "Url").set(null, server.baseUrl() + "/x/" + paths[i]);

        IdgApiClient.processFrontImage(context, ramp());
        IdgApiClient.uploadFile(Encryptor.getPreviewPath(context, "front"), "copy");
        IdgApiClient.extractFrontInfo(-1);
        IdgApiClient.extractInfo();
        IdgApiClient.checkCardLiveness(IdgApiClient.frontImage);
        IdgApiClient.compareFaces();
        IdgApiClient.checkLiveness();
        IdgApiClient.checkLiveness3d();
        IdgApiClient.checkMaskedFace();
        IdgApiClient.verifyFace();
        IdgApiClient.addFace(new CustomerInformation());
        // uploads carry no challenge code
        int[] order = {0, 0, 1, 2, 3, 4, 5, 9, 6, 7, 8};
        List<Received> got = server.received();
        assertEquals(order.length, got.size());
        for (int i = 0; i < order.length; i++) {
            // The first two requests, the uploads, carry no query; every later one ends with the
            // challenge code.
            assertEquals("/x/" + paths[order[i]] + (i < 2 ? "" : "?challenge_code=abc"), got.get(i).uri());
        }
    }

    @Test
    public void unknownHashOrWrongTypeGetsTheErrorReply() throws Exception {
        IdgApiClient.frontImage = "00".repeat(32);
        // extractFrontInfo sends whatever frontImage holds, and a hash the stub never received
        // gets UNKNOWN_HASH.
        assertEquals(IdentityServerStub.UNKNOWN_HASH, message(IdgApiClient.extractFrontInfo(-1)));

        SdkSettings.documentType = SDKEnum.DocumentTypeEnum.PASSPORT.getValue();
        IdgApiClient.processFrontImage(context, ramp());
        assertEquals(IdentityServerStub.WRONG_TYPE, message(IdgApiClient.extractInfo()));
        // For a passport, extractInfo sends type 5, and the stub's identity-card record answers
        // WRONG_TYPE.
        assertEquals(5, new JSONObject(last().body()).getInt("type"));
    }

    @Test
    public void sessionIsKeptUntilClearedAndCodesMapToMessages() {
        SdkSettings.clientSessionPrefix = "P";
        SdkSettings.clientSessionSuffix = "S";
        SdkSettings.macAddress = "m";
        String session = IdgApiClient.buildClientSession();
        // Prefix, an id, two fixed fields, Device, a version, the MAC, a 13-digit number and the
        // suffix, joined by underscores.
        assertTrue(session, session.matches("P_\\w+_35_Device_3\\.1\\.6_m_\\d{13}_S"));
        assertEquals(session, SdkSettings.clientSession);
        SdkSettings.isSimulator = true;
        IdgApiClient.resetState();
        // A stored session is returned unchanged even after resetState and with the simulator flag
        // set.
        assertEquals(session, IdgApiClient.buildClientSession());
        SdkSettings.clientSession = "";
        IdgApiClient.resetState();
        // Only once the stored session is cleared is a new one built, with Simulator in place of
        // Device.
        assertTrue(IdgApiClient.buildClientSession().contains("_Simulator_"));

        String connect = context.getString(R.string.cannot_connect_server);
        // The same code maps to different messages in the two lookups: 500 is a general error for
        // one and a connection error for the other.
        assertEquals(connect, IdgApiClient.getErrorMessage(context, "IDG-00010004"));
        assertEquals(context.getString(R.string.other_errors), IdgApiClient.getErrorMessage(context, "IDG-00000500"));
        assertEquals(connect, IdgApiClient.getCompareErrorMessage(context, "IDG-00000500"));
        assertEquals(context.getString(R.string.other_errors_compare), IdgApiClient.getCompareErrorMessage(context, "IDG-00000004"));
    }

    @Test
    public void faceServiceUploadsAddsAndSearches() throws Exception {
        // Each face call takes the token and two more strings; the token is sent as the
        // authorization header.
        String t = "Bearer face", hash = FaceApiClient.uploadImage(context, ramp(), t, "id", "key");
        assertEquals(sha256("img_temp"), hash);
        assertEquals(t, last().authorization());
        // A null bitmap returns an empty hash.
        assertEquals("", FaceApiClient.uploadImage(context, null, t, "id", "key"));

        CustomerInformation customer = new CustomerInformation();
        customer.setName("LE VAN AN");
        assertEquals(1, object(FaceApiClient.addFace(context, customer, t, "id", "key")).getInt("images"));
        JSONObject found = object(FaceApiClient.searchFace(context, hash, t, "id", "key"));
        assertEquals("MATCH", found.getString("msg"));
        assertTrue(found.getJSONArray("faces").toString().contains("LE VAN AN"));
        Bitmap other = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // The ramp mirrored left to right, a different image, so searching for it finds no match.
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) other.setPixel(x, y, 0xFF000000 | ((63 - x) * 3 + y) * 0x010101);
        String otherHash = FaceApiClient.uploadImage(context, other, t, "id", "key");
        assertEquals("NOMATCH", object(FaceApiClient.searchFace(context, otherHash, t, "id", "key")).getString("msg"));
    }
}
