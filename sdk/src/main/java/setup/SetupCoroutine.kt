package setup

import android.content.Context
import io.vallavik.sdk.Configuration
import io.vallavik.sdk.Vallavik
import io.vallavik.sdk.VallavikSetupResult
import kotlinx.coroutines.CoroutineScope

/**
 * The block that VallavikInitializer launches at app start: sets up Vallavik with the
 * configuration and logs what the setup returned.
 */
class SetupCoroutine(
    private val context: Context,
    private val configuration: Configuration
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (val result = Vallavik.setup(context, configuration)) {
            is VallavikSetupResult.Success -> Vallavik.debug("Vallavik is set up, ad network inventories: ${result.data.map { it.id }}")
            is VallavikSetupResult.Error -> Vallavik.info("Vallavik setup failed: ${result.error}")
        }
    }
}
