/*
 * Pairs a service state with an optional error message for that state.
 */
package graphics

data class ServiceStatus(
    val state: ServiceState,
    val errorMessage: String?,
)
