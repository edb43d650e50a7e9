package com.ixnotec.dragon.toolkit.util;

import android.os.Bundle;

import com.ixnotec.dragon.toolkit.audio.util.OpusEncoder;
import com.ixnotec.dragon.toolkit.audio.util.SpeexEncoder;
import com.ixnotec.dragon.toolkit.edr.internal.EdrRecognizerImpl;
import com.ixnotec.dragon.toolkit.elvis.ElvisRecognizer;
import com.ixnotec.dragon.toolkit.nvsl.NVSLIdentifier;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.NativeUtils;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer;

/**
 * This class implement utility methods for testing the installation.
 */
public final class Diagnostic {

    /**
     * Check whether all of the required native modules are installed.
     * 
     * @param requirement
     *            The required native modules to be installed. Use the following keys to specify the required native
     *            modules:
     *            <ol>
     *            <li><b>Elvis:</b> <code>elvis</code></li>
     *            <li><b>Vocon:</b> <code>vocon</code></li>
     *            <li><b>NVSL:</b> <code>nvsl</code></li>
     *            <li> <b>Vocalizer for Automotive:</b> <code>vfa</code></li>
     *            <li><b>Vocalizer Expressive:</b> <code>vex</code></li>
     *            <li><b>Speex:</b> <code>speex</code></li>
     *            <li><b>Opus:</b> <code>opus</code></li>
     *            <li><b>Embedded Dictation Recognizer (EDR):</b> <code>edr</code></li>
     *            </ol>
     *            The native utilities are always checked.
     * 
     * @return True if all of the specified components are available. Otherwise, false. Each missing component is
     *         reported as an error in the log.
     */
    public static boolean checkInstallation(Bundle requirement) {
        // A null bundle is rejected here. After that, any key that is missing from the bundle
        // counts as not required.
        Checker.checkArgForNull("requirement", requirement);

        // Every check runs even after a failure, so the log lists every missing module and not
        // just the first one.
        boolean result = true;

        if (requirement.getBoolean("elvis", false) && !ElvisRecognizer.LOAD_NATIVE_LIBRARY_SUCCESS) {
            Logger.error(Diagnostic.class, "Elvis is not installed.");
            result = false;
        }

        if (requirement.getBoolean("vocon", false) && !VoconRecognizer.LOAD_NATIVE_LIBRARY_SUCCESS) {
            Logger.error(Diagnostic.class, "VoCon is not installed.");
            result = false;
        }

        if (requirement.getBoolean("nvsl", false) && !NVSLIdentifier.LOAD_NATIVE_LIBRARY_SUCCESS) {
            Logger.error(Diagnostic.class, "NVSL is not installed.");
            result = false;
        }

        if (requirement.getBoolean("vfa", false) && !Vocalizer.LOAD_NATIVE_VFA_LIBRARY_SUCCESS) {
            Logger.error(Diagnostic.class, "Vocalizer for Automotive is not installed.");
            result = false;
        }

        if (requirement.getBoolean("vex", false) && !Vocalizer.LOAD_NATIVE_VEX_LIBRARY_SUCCESS) {
            Logger.error(Diagnostic.class, "Vocalizer Expressive is not installed.");
            result = false;
        }

        if (requirement.getBoolean("speex", false) && !SpeexEncoder.LOAD_NATIVE_LIBRARY_SUCCESS) {
            Logger.error(Diagnostic.class, "SPEEX is not installed.");
            result = false;
        }

        if (requirement.getBoolean("opus", false) && !OpusEncoder.LOAD_NATIVE_LIBRARY_SUCCESS) {
            Logger.error(Diagnostic.class, "OPUS is not installed.");
            result = false;
        }

        if (requirement.getBoolean("edr", false) && !EdrRecognizerImpl.LOAD_NATIVE_LIBRARY_SUCCESS) {
            Logger.error(Diagnostic.class, "Embeded Dictation Recognizer is not installed.");
            result = false;
        }

        // This check does not depend on the bundle. If the shared native utilities fail to load,
        // the result is false whatever was requested.
        if (!NativeUtils.LOAD_NATIVE_LIBRARY_SUCCESS) {
            Logger.error(Diagnostic.class, "Native utilities are not installed.");
            result = false;
        }

        return result;
    }
}
