package status

import graphics.ServiceState

/**
 * Receives each state that the privileged service connection reports; only Error carries a message.
 */
fun interface StatusCallback {
    operator fun invoke(state: ServiceState, message: String?)
}
