package ai.jalbevan.passiosdk.core.event

class JalbevanEventBus private constructor() {
    private val listeners: MutableSet<JalbevanEventListener>

    init {
        // Insertion order is the delivery order, and registering the same listener twice has no
        // effect.
        listeners = LinkedHashSet()
    }

    fun registerListener(jalbevanEventListener: JalbevanEventListener) {
        synchronized(listeners) { listeners.add(jalbevanEventListener) }
    }

    fun unRegisterListener(jalbevanEventListener: JalbevanEventListener) {
        synchronized(listeners) { listeners.remove(jalbevanEventListener) }
    }

    fun submitEvent(tag: String, message: String) {
        // Listeners run while the lock is held, over a copy of the set, so a listener may register
        // or unregister from inside onEvent; the change counts from the next event.
        synchronized(listeners) {
            for (listener in listeners.toList()) {
                listener.onEvent(tag, message)
            }
        }
    }

    interface JalbevanEventListener {
        fun onEvent(tag: String, message: String)
    }

    companion object {
        /**
         * Volatile so the double-checked read in getInstance sees a fully built bus.
         */
        @Volatile
        private var instance: JalbevanEventBus? = null
        fun getInstance(): JalbevanEventBus {
            return instance ?: synchronized(this) {
                instance ?: JalbevanEventBus().also { instance = it }
            }
        }
    }
}
