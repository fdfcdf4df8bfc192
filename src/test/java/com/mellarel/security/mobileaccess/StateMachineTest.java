/*
 * Checks StateMachine with small local enums. A registered transition moves the state, runs its
 * handler with the trigger data and the previous state, and publishes the new state. An event with
 * no transition from the current state is refused and the state is kept. Registering a second
 * transition for the same state and event is also refused.
 */
package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class StateMachineTest {
    enum S { IDLE, CONNECTING, CONNECTED }
    enum E { CONNECT, CONNECTED, DISCONNECT }

    @Test
    public void followsRegisteredTransitionsAndRefusesOthers() throws Exception {
        StateMachine<S, E> machine = new StateMachine<>(S.IDLE);
        List<String> actions = new ArrayList<>();
        List<S> published = new ArrayList<>();
        machine.getStateChanges().subscribe(published::add);
        machine.transitionTo(S.CONNECTING).from(S.IDLE).withEvent(E.CONNECT)
                .handler((data, from) -> actions.add(from + ">" + data));
        // One registration covers both source states; handler() with no arguments gives a
        // transition without an action.
        machine.transitionTo(S.IDLE).from(S.CONNECTING, S.CONNECTED).withEvent(E.DISCONNECT).handler();

        machine.trigger(E.CONNECT, "reader-1");
        assertEquals(S.CONNECTING, machine.getCurrentState());
        assertEquals(List.of("IDLE>reader-1"), actions);
        assertEquals(List.of(S.CONNECTING), published);

        // No transition for CONNECTED in CONNECTING: refused, state unchanged.
        assertThrows(StateTransitionDoesNotExistException.class, () -> machine.triggerOrThrow(E.CONNECTED, null));
        // Unlike triggerOrThrow above, trigger reports the missing transition as a FatalError.
        assertThrows(FatalError.class, () -> machine.trigger(E.CONNECTED));
        assertEquals(S.CONNECTING, machine.getCurrentState());

        // A second registration of the same (state, event) pair is refused.
        assertThrows(InvalidStateTransitionException.class,
                () -> machine.transitionTo(S.CONNECTED).from(S.IDLE).withEvent(E.CONNECT).noAction());

        // DISCONNECT from CONNECTING uses the two-source registration above.
        machine.trigger(E.DISCONNECT);
        assertEquals(S.IDLE, machine.getCurrentState());
    }
}
