/*
 * Holds the SDK's configuration and per-run state as mutable static fields that any class can read
 * or overwrite directly, with no locking. DialogHelper reads isCustomColor and buttonColor to tint
 * its copy button, and builds click-log lines from stepId that it appends to logBuffer. Several
 * defaults come from SDKEnum values instead of literals, so they follow whatever those enums
 * return.
 */
package app.ekyc.ui2;

import com.telviren.idg.sdk.utils.SDKEnum;

/**
 * Global settings/state holder for the SDK.
 */
public class SdkSettings {

    public static String baseUrl = "";
    public static boolean useCustomEndpoints = false;
    public static String sdkKey = "";
    public static String sdkSecret = "";
    /**
     * Stores the enum's int value, not the enum itself; the enum default fields below follow the
     * same pattern.
     */
    public static int sdkVersion = SDKEnum.VersionSDKEnum.STANDARD.getValue();
    public static String accessToken = "";
    public static String clientId = "";
    public static String deviceId = "";
    public static String authorization = "";
    public static String tokenId = "";
    public static String tokenKey = "";
    public static String macAddress = "";
    public static String challengeCode = "";
    public static boolean isOfflineMode = false;
    public static boolean isTestMode = false;
    public static boolean isSimulator = false;

    public static String cardIdType = "CARD_ID";
    public static String idCard = "";
    public static String idType = "";
    public static String unit = "";
    public static String lastImagePath = "";
    public static String lastVideoPath = "";
    public static String lastResult = "";
    /**
     * When overrideImageHashes is on, a non-empty preset hash replaces the uploaded one.
     */
    public static boolean overrideImageHashes = false;
    public static String frontImageHash = "";
    public static String backImageHash = "";
    public static String portraitImageHash = "";
    public static String compareFrontImage = "";

    /**
     * Declared as Integer rather than int, so unlike the int fields it can be set to null.
     */
    public static Integer cameraType = SDKEnum.CameraTypeEnum.FRONT.getValue();
    public static int cameraApi = SDKEnum.CameraEnum.CAMERA2.getValue();
    public static Integer documentType = SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue();
    public static boolean isAutoCapture = true;
    public static boolean isFlashEnabled = true;
    public static boolean isShowHelp = true;
    public static boolean isShowSwitchCamera = false;
    public static boolean isAddFaceEnabled = true;
    public static boolean isSupportRequested = false;
    /**
     * A double, while livenessThreshold is a float; both start at 0.93.
     */
    public static double matchThreshold = 0.93;
    public static float livenessThreshold = 0.93f;
    public static boolean isLivenessPassed = false;
    public static boolean isFaceDetected = false;
    public static boolean isCaptureDone = false;
    public static boolean isCameraReady = false;
    public static boolean isProcessing = false;
    public static int textColor = 0;
    public static int maxRetry = 0;
    public static int imageQuality = 85;
    public static boolean isAutoCrop = true;
    public static boolean sendCropParam = false;
    public static boolean validatePostcode = false;
    public static String lastStepId = SDKEnum.LastStepEnum.None.getValue();
    public static int frameCount = 0;
    public static boolean isMultiFace = false;
    public static boolean isVideoRecording = false;
    public static boolean isHelpShown = false;
    public static int validCount = 0;
    /**
     * The custom logo's height and width in dp.
     */
    public static int logoHeight = 30;
    public static int logoWidth = 100;
    public static boolean isRetryAllowed = false;
    public static boolean isCardLivenessEnabled = true;
    public static boolean isStrictMode = true;
    public static boolean isTimeout = false;
    public static boolean validateCard = false;
    public static int qrCodeMode = 0;
    public static int identityType = 0;

    public static String swipeDirection = "right";
    /**
     * A custom button color is applied only when this flag is true.
     */
    public static boolean isCustomColor = false;
    /**
     * DialogHelper applies this only when it is negative. Packed ARGB ints with a full alpha byte
     * are negative, so an opaque color such as 0xFF2196F3 passes, while the default 0 is skipped.
     */
    public static int buttonColor = 0;
    public static String language = SDKEnum.LanguageEnum.VIETNAMESE.getValue();
    public static String testLabel = "test1";
    public static boolean isDarkTheme = false;
    public static String stepLabel = "";
    public static boolean isSecureMode = false;
    public static boolean isVibrate = true;

    public static String platform = "ANDROID";
    public static boolean isShowResult = true;
    public static boolean hideLogo = false;
    /**
     * Collects click-log lines of the form stepId_millis_onClickValue_viewEntryName, one per line.
     * StringBuilder is not synchronized, so appends are expected from the UI thread.
     */
    public static StringBuilder logBuffer = new StringBuilder();
    public static String sessionLog = "";
    /**
     * The only String field here with no initializer, so it starts as null where the others start
     * as "".
     */
    public static String lastError;
    public static String token = "";
    /**
     * Used as the first part of every click-log line, so changing it changes how the following
     * clicks are tagged.
     */
    public static String stepId = SDKEnum.StepIdEnum.HELP_CARD.getValue();
    public static String clientSession = "";
    public static String clientSessionPrefix = "";
    public static String clientSessionSuffix = "";
    public static String previousStep = "";
    public static String transactionId = "";
    public static String requestId = "";
    public static boolean isSaved = false;
    public static boolean isUploadEnabled = true;
    public static String responseJson = "";
    public static String logoSource = "";
}
