// Stand-in for Fabric API's Event: the listeners registered for one kind of event.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Event<T> {
	private final List<T> listeners = new ArrayList<>();

	public void register(T listener) {
		listeners.add(listener);
	}

	/** Fires the event: the host calls each listener in turn. */
	public void invoke(Consumer<T> call) {
		listeners.forEach(call);
	}
}
