package io.vallavik.sdk.example

import android.app.Activity

/**
 * The example app's screen.
 */
class ExampleActivity : Activity()
