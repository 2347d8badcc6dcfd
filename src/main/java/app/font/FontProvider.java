/*
 * Static-only helper that passes a font query straight to FontsContractCompat.fetchFonts, moving
 * the cancellation signal ahead of the request as that call expects.
 */
package app.font;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.FontFamilyResult;

/**
 * Queries the font provider that a request names.
 */
final class FontProvider {
    /**
     * Private, so the class is never instantiated.
     */
    private FontProvider() {
    }

    static FontFamilyResult queryFonts(Context context, FontRequest request, CancellationSignal signal)
            throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException when the provider package named in the request is not
        // installed.
        return FontsContractCompat.fetchFonts(context, signal, request);
    }
}
