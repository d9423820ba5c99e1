// Stand-in for Flutter's FlutterApplication (Flutter engine, not served): a plain Application.
package io.flutter.app;

import android.app.Application;

/**
 * Adds nothing, while Flutter's starts its loader in onCreate.
 */
public class FlutterApplication extends Application {
}
