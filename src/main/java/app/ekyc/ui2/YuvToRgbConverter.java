/*
 * Sets up a RenderScript context and its built-in YUV-to-RGB script, which outputs four unsigned
 * bytes per pixel (U8_4). The constructor fills only these two objects. pixelCount starts at -1,
 * and the two allocations and the byte buffer start as null.
 */
package app.ekyc.ui2;

import android.content.Context;
import android.os.Build.VERSION_CODES;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;

import androidx.annotation.RequiresApi;

@RequiresApi(api = VERSION_CODES.LOLLIPOP)
public class YuvToRgbConverter {

    public final ScriptIntrinsicYuvToRGB yuvToRgbScript;
    public int pixelCount = -1;
    public Allocation inputAllocation;
    public Allocation outputAllocation;
    public byte[] yuvBuffer;
    public final RenderScript renderScript;

    public YuvToRgbConverter(Context context) {
        this.renderScript = RenderScript.create(context);
        this.yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(this.renderScript, Element.U8_4(this.renderScript));
    }
}
