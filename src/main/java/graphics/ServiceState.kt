package graphics

/**
 * The connection state of the privileged service; the bridge sends the names to Dart.
 */
enum class ServiceState {
    NotInstalled,
    NotRunning,
    PermissionRequired,
    PermissionDenied,
    Connecting,
    Ready,
    Error,
}
