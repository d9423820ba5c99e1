// Stand-in for ML Kit's TextRecognition (ML Kit's text model is native code that does not run
// on the JVM): a plain recognizer that reads no text in any image.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Tasks;
import java.util.Collections;

public class TextRecognition {

    public static TextRecognizer getClient() {
        // Every image gives empty text with no blocks, whatever it shows, unlike ML Kit, which
        // returns the text it recognises.
        return image -> Tasks.forResult(new Text("", Collections.emptyList()));
    }
}
