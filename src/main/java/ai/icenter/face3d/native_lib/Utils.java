/*
 * Exposes the native version string and the MESSAGE codes returned by the native face processing.
 */
package ai.icenter.face3d.native_lib;

import java.util.HashMap;
import java.util.Map;

public class Utils {

    public static native String getVersion();

    //****************************MESSAGE****************************
    public enum MESSAGE {
        INVALID(-1),
        NO_FACE(0),
        FIT(1),
        TOO_FAR(2),
        TOO_NEAR(3),
        TIME_EXCEED(4),
        NOT_STRAIGHT(5),
        AWAY_FROM_LEFT(6),
        AWAY_FROM_TOP(7),
        AWAY_FROM_RIGHT(8),
        AWAY_FROM_BOTTOM(9),
        AWAY_FROM_CENTER(10);

        public final int item;
        /**
         * Filled once in the static block from each constant's code, so valueOf(int) is a map
         * lookup; for example, 3 gives TOO_NEAR and 11 gives null.
         */
        public static final Map<Integer, MESSAGE> map = new HashMap<>();
        static {
            for (MESSAGE message:values())
                map.put(message.item, message);
        }
        MESSAGE(int i) {
            this.item = i;
        }
        public static MESSAGE valueOf(int item){
            return map.get(item);
        }
    }
    //****************************MESSAGE****************************
}
