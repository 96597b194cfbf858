package storage

import android.content.Context
import datasource.LocalSource

/**
 * The identity's local store, in the app's context.
 */
class ContextStorage(val context: Context) : LocalSource
