/*
 * Derives an environment label from the host of the platform URL by stripping the API prefixes and
 * the domain suffix. An empty result maps to "eu-prod" and "asia" maps to "asia-prod".
 */
package com.elvotia.core.data

import com.elvotia.core.settings.Settings
import java.net.URI

object EnvironmentRepository {
    fun getEnvironment(platformUrl: String = Settings.getInstance().platformURL): String {
        val host = URI.create(platformUrl).host ?: return "unknown"

        // For example, "api-staging.cloud-platform.example" gives "staging", and
        // "api.cloud-platform.example" reduces to an empty string and so gives "eu-prod".
        host.replace("api-", "")
            .replace("api", "")
            .replace(".cloud-platform.example", "")
            .let { environment ->
                return if (environment.isEmpty()) {
                    "eu-prod"
                } else {
                    if (environment == "asia") "asia-prod" else environment
                }
            }
    }
}
