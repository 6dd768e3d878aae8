package io.selvedex.sdk.core.builder;

import io.selvedex.sdk.core.client.ClientInfo;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.UserPropertyModel;
import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.repository.UserState;

import java.util.ArrayList;
import java.util.List;

/**
 * What an event is built from: the event, the device, the user and the stored settings.
 */
public class EventBuilder {
    /**
     * Not final; it is set after the builder is made.
     */
    public Event event;
    public final ClientInfo clientInfo;
    public final UserState userState;
    public final DataRegistry registry;

    public EventBuilder(ClientInfo clientInfo, UserState userState, DataRegistry registry) {
        this.clientInfo = clientInfo;
        this.userState = userState;
        this.registry = registry;
    }

    /** The property names, in the same order as propertyValues. */
    public static List<String> propertyKeys(UserPropertyModel model) {
        // Both lists are copied from the same map, so while the map is unchanged, index i of the
        // keys pairs with index i of the values.
        return new ArrayList<>(model.properties.keySet());
    }

    public static List<Object> propertyValues(UserPropertyModel model) {
        return new ArrayList<>(model.properties.values());
    }
}
