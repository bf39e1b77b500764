package dispatcher

import coroutine.BaseMainDispatcher
import coroutine.SchedulingSupport

/**
 * Base type of the dispatcher that is built on an Android Handler */
abstract class MainDispatcher : BaseMainDispatcher(), SchedulingSupport
