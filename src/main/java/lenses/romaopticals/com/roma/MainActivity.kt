/*
 * Hosts Flutter content in an Android activity, relying entirely on FlutterActivity's default
 * behavior.
 */
package lenses.romaopticals.com.roma

import io.flutter.embedding.android.FlutterActivity

/**
 * The empty body leaves every inherited lifecycle and engine setup untouched.
 */
class MainActivity: FlutterActivity() {
}
