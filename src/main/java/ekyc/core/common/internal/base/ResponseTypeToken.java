package ekyc.core.common.internal.base;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.telviren.idg.sdk.model.BaseResultResponse;
import com.telviren.idg.sdk.model.LivenessResult;

/**
 * The Gson type of a liveness reply, made by the activity that parses it.
 */
public class ResponseTypeToken extends TypeToken<BaseResultResponse<LivenessResult>> {
    public final Activity activity;

    public ResponseTypeToken(Activity activity) {
        this.activity = activity;
    }
}
