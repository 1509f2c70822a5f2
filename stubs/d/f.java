// Stands in for the minified HTTP client (a certificate pinner); hands on to okhttp3.CertificatePinner.
package d;

import java.util.Set;

import okhttp3.CertificatePinner;

public final class f {
    final CertificatePinner pinner;

    /** chainCleaner is null at every call site; okhttp picks its own. */
    public f(Set<b_2> pins, Object chainCleaner) {
        CertificatePinner.Builder builder = new CertificatePinner.Builder();
        for (b_2 pin : pins) {
            builder.add(pin.pattern, pin.pin);
        }
        pinner = builder.build();
    }

    /** One host pattern with one "sha256/..." pin. */
    public static final class b_2 {
        final String pattern;
        final String pin;

        public b_2(String pattern, String pin) {
            this.pattern = pattern;
            this.pin = pin;
        }
    }
}
