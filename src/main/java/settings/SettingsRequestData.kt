/*
 * Carries the app, device, OS and build details, the install id provider, the source and the
 * instance id for a settings request.
 */
package settings

class SettingsRequestData(
    val googleAppId: String?,
    val deviceModel: String?,
    val osBuildVersion: String?,
    val osDisplayVersion: String?,
    val installIdProvider: Any?,
    val buildVersion: String?,
    val displayVersion: String?,
    val source: Int,
    val instanceId: String?,
)
