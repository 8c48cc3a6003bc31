package callbacks

import graphics.GraphicsController
import graphics.ServiceState
import graphics.ServiceStatus
import status.StatusCallback

/**
 * Kind 1 stores each reported state as the controller's status, then tells its listeners.
 */
class ControllerCallback(
    private val controller: GraphicsController,
    private val kind: Int,
) : StatusCallback {
    override fun invoke(state: ServiceState, message: String?) {
        val status = ServiceStatus(state, message)
        controller.status = status
        controller.listeners.forEach {
            @Suppress("UNCHECKED_CAST")
            (it as (ServiceStatus) -> Unit)(status)
        }
    }
}
