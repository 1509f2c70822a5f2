package idg.ui2;

/**
 * Custom endpoint URLs, used in place of the built-in paths under IdgApiClient.baseUrl when
 * SdkSettings.useCustomEndpoints is on and the URL is not empty.
 */
public class EndpointUrls {
    public static String addFileUrl = "";
    public static String ocrFrontUrl = "";
    public static String ocrUrl = "";
    public static String cardLivenessUrl = "";
    public static String compareUrl = "";
    public static String livenessUrl = "";
    public static String liveness3dUrl = "";
    public static String maskUrl = "";
    public static String verifyFaceUrl = "";
    public static String addFaceUrl = "";
}
