/*
 * Stand-in for the licence check of the Mobile OCR Engine (libMobileOcrEngine.so's nativeSetLicenseData),
 * which can't be had. The check stays in force: this stand-in refuses every licence, so Engine.createInstance
 * always fails with BadLicenseException and the app takes its own failure path.
 */
package stubs.natives;

import com.mitavik.mobile.ocr4.License;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(License.class)
public class ShadowLicense {

    @Implementation
    protected static boolean nativeSetLicenseData(long pointerToNativeObject, String applicationId) {
        return false;
    }
}
