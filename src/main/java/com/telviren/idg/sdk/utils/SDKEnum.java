package com.telviren.idg.sdk.utils;

/**
 * The named values the SDK stores in SdkSettings and compares against. Step ids and values that
 * end up in click log lines carry no underscore, since the log line uses "_" as its separator.
 */
public class SDKEnum {

    public enum VersionSDKEnum {
        STANDARD(1), ADVANCED(2);

        private final int value;

        VersionSDKEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum CameraTypeEnum {
        FRONT(1);

        private final int value;

        CameraTypeEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The camera API: CAMERA1 is the legacy android.hardware.Camera, CAMERA2 the camera2 API.
     */
    public enum CameraEnum {
        CAMERA1(1), CAMERA2(2);

        private final int value;

        CameraEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum DocumentTypeEnum {
        IDENTITY_CARD(1), PASSPORT(2), MILITARY_CARD(3), DRIVER_LICENSE(4);

        private final int value;

        DocumentTypeEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum LanguageEnum {
        VIETNAMESE("vi"), ENGLISH("en");

        private final String value;

        LanguageEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The last step reached, returned to the integrating app as LAST_STEP.
     */
    public enum LastStepEnum {
        None("None"), Help_Document("Help_Document"), Capture_Front("Capture_Front"),
        Preview_Front("Preview_Front"), Capture_Back("Capture_Back"), Preview_Back("Preview_Back"),
        Scan_QR("Scan_QR"), Capture_Face_Basic("Capture_Face_Basic"),
        Preview_Face_Basic("Preview_Face_Basic"), Authen_Far_Face("Authen_Far_Face"),
        Authen_Near_Face("Authen_Near_Face"), Processing("Processing"), Done("Done");

        private final String value;

        LastStepEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The screen id that prefixes each click log line.
     */
    public enum StepIdEnum {
        HELP_CARD("HelpCard"), FRONT_SCREEN("FrontScreen"), PREVIEW_FRONT_SCREEN("PreviewFrontScreen"),
        BACK_SCREEN("BackScreen"), PREVIEW_BACK_SCREEN("PreviewBackScreen"), QR_SCREEN("QrScreen"),
        PORTRAIT_BASIC_SCREEN("PortraitBasicScreen"),
        PREVIEW_PORTRAIT_BASIC_SCREEN("PreviewPortraitBasicScreen"), CHECK_OVAL_FAR("CheckOvalFar"),
        CHECK_OVAL_NEAR("CheckOvalNear"), DONE_OVAL("DoneOval"), RESULT_SCREEN("ResultScreen");

        private final String value;

        StepIdEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum ValueIdEnum {
        ON_CLICK("OnClick");

        private final String value;

        ValueIdEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The capture screen now shown; 0 in BaseCaptureFragment.uiFragmentType means none yet.
     */
    public enum UIFragmentEnum {
        FRONT(1), REAR(2), PORTRAIT(3), RESULT(4);

        private final int value;

        UIFragmentEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Compared with SdkSettings.identityType, the identity card kind; its default 0 is none.
     */
    public enum TypeIdentity {
        CCGC(1);

        private final int value;

        TypeIdentity(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Compared with SdkSettings.qrCodeMode, the QR step switch; its default 0 is off.
     */
    public enum ActiveQRCode {
        YES(1);

        private final int value;

        ActiveQRCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum MultiFaceAuthenEnum {
        THREE_ANGLES(3);

        private final int value;

        MultiFaceAuthenEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
