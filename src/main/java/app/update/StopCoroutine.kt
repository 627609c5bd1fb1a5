/*
 * Calls controller.requestStop through NetworkProbe.runOnWorker and returns its Boolean.
 */
package app.update

suspend fun stopCoroutine(controller: ProbeConnection) =
    NetworkProbe.runOnWorker<Boolean>(controller::requestStop)
