// Stand-in for the Flutter engine's host activity, which no registry serves: a plain Activity that
// lets MainActivity start. It runs no Dart code.
package io.flutter.embedding.android

import android.app.Activity

/**
 * Unlike Flutter's FlutterActivity, which creates an engine and a view in onCreate, this adds
 * nothing to Activity.
 */
open class FlutterActivity : Activity()
