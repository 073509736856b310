package callbacks.flow

import androidx.core.util.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * An adapter that connects a [Flow] to a set of [Consumer] callbacks.
 *
 * This adapter creates a coroutine for each individual [Consumer] that collects
 * values from the flow. For each value, the consumer's [Consumer.accept]
 * method is called on the executor provided to the call that posted that
 * specific consumer.
 */
internal class CallbackFlowAdapter {
    private val lock = ReentrantLock()
    private val consumerJobs = mutableMapOf<Consumer<*>, Job>()

    /**
     * A second connect for an already connected consumer is ignored, so the first executor and
     * flow stay in use until disconnect.
     */
    fun <T> connect(executor: Executor, consumer: Consumer<T>, flow: Flow<T>) {
        lock.withLock {
            if (consumerJobs[consumer] != null) {
                // Consumer already registered
                return
            }

            // The scope has no parent job, so this collection stops only when disconnect cancels
            // it or the flow completes.
            consumerJobs[consumer] = CoroutineScope(executor.asCoroutineDispatcher()).launch {
                flow.collect {
                    consumer.accept(it)
                }
            }
        }
    }

    fun disconnect(consumer: Consumer<*>) {
        lock.withLock {
            // Disconnecting a consumer that was never connected does nothing.
            consumerJobs[consumer]?.cancel()
            consumerJobs.remove(consumer)
        }
    }
}
