package com.selnonia.securebrowser.internal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** The coroutine pieces that LoginActivity (Java) builds its scope from and starts its tasks with. */
class DispatcherContext(val dispatcher: CoroutineDispatcher)

object IoDispatchers {
    @JvmField val DISPATCHER = DispatcherContext(Dispatchers.IO)
}

class DispatcherHolder(val dispatcher: CoroutineDispatcher)

object MainDispatchers {
    @JvmField val HOLDER = DispatcherHolder(Dispatchers.Main)
}

/** A supervisor job: one failed task leaves the scope and its other tasks running. */
class ScopeElement {
    val job = SupervisorJob()
}

class AppScope(override val coroutineContext: CoroutineContext) : CoroutineScope

object CoroutineScopes {
    @JvmStatic fun create(context: CoroutineContext) = AppScope(context)
}

fun plus(dispatcher: DispatcherContext, element: ScopeElement): CoroutineContext = dispatcher.dispatcher + element.job

/** Runs the task on the main thread; the task itself moves its fetch to IO. */
fun launch(scope: AppScope, task: LicenseActivationTask): Job =
    scope.launch(MainDispatchers.HOLDER.dispatcher) { task.run() }

fun areEqual(first: Any?, second: Any?) = first == second

fun throwUninitialized(name: String): Nothing =
    throw UninitializedPropertyAccessException("lateinit property $name has not been initialized")
