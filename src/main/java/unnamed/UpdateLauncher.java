package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Opens the update page of the app's WAP site in the phone's browser.
 */
public class UpdateLauncher {

    public static void launch(MIDlet midlet, String version, String model, String extra) {
        String url = "http://wap.bluemingle.example/update.php?ver=" + version;
        // The model is added only when given. The version always is. Neither is URL-encoded.
        if (model != null) {
            url += "&model=" + model;
        }
        // A refused request is ignored, and the caller is not told.
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }
}
