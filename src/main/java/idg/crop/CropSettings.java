package idg.crop;

/**
 * The crop parameters sent as "crop_param" when SdkSettings.sendCropParam is on; the first two
 * values are sent, joined by a comma.
 */
public class CropSettings {
    public static int[] cropParams = new int[2];
}
