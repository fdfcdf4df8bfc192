/*
 * Table-driven finite state machine over two enum types. Transitions are registered ahead of time
 * as entries mapping a (from state, event) pair to a target state and an action, either directly
 * or through TransitionBuilder, and a pair that is already registered is rejected. Triggering an
 * event looks up the entry for the current state, moves to the target state, publishes it on the
 * state-change stream and then runs the action with the event data and the previous state. The
 * constructor sets the initial state without publishing it.
 */
package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;
import com.mellarel.rx.subjects.BehaviorSubject;

import java.util.HashMap;

class StateMachine<TState extends Enum<TState>, TEvent extends Enum<TEvent>> {

    /**
     * Keyed by getTransitionMapKey, so each (state, event) pair maps to at most one transition.
     */
    private final HashMap<Integer, StateTransition> mTransitionStateMap = new HashMap<>();

    private final BehaviorSubject<TState> mStateChanges = BehaviorSubject.create();
    private TState mCurrentState;

    StateMachine(TState initialState) {
        mCurrentState = initialState;
    }

    /**
     * Once cleared, every trigger finds no transition: triggerOrThrow throws and trigger raises
     * FatalError.
     */
    void dispose() {
        mTransitionStateMap.clear();
    }

    TState getCurrentState() {
        return mCurrentState;
    }

    public Observable<TState> getStateChanges() {
        return mStateChanges;
    }

    /**
     * Registers one entry per from-state; if a later from-state is a duplicate, the entries
     * registered before it stay in the map.
     */
    StateMachine<TState, TEvent> transitionTo(TState toState, TState[] fromStates, TEvent event, TransitionAction action) throws InvalidStateTransitionException {
        for (TState fromState : fromStates) {
            transitionTo(toState, fromState, event, action);
        }

        return this;
    }

    TransitionBuilder transition() {
        return new TransitionBuilder();
    }

    TransitionBuilder transitionTo(TState toState) {
        return transition().to(toState);
    }

    StateMachine<TState, TEvent> transitionTo(TState toState, TState fromState, TEvent event, TransitionAction action) throws InvalidStateTransitionException {
        Integer key = getTransitionMapKey(fromState, event);
        // A second registration for the same from-state and event is refused, so triggering never
        // has to choose between targets.
        if (mTransitionStateMap.containsKey(key)) {
            throw new InvalidStateTransitionException(toState.name(), fromState.name(), event.name());
        }

        mTransitionStateMap.put(key, new StateTransition(toState, action));
        return this;
    }

    /**
     * Triggers the given event from the current state and performs the matching transition.
     *
     * @param event     the event to trigger
     * @param eventData the data passed to the event
     * @throws StateTransitionDoesNotExistException if the transition doesnt exist
     */
    synchronized void triggerOrThrow(TEvent event, Object eventData) throws StateTransitionDoesNotExistException {
        Integer key = getTransitionMapKey(mCurrentState, event);
        StateTransition transition = mTransitionStateMap.containsKey(key) ? mTransitionStateMap.get(key) : null;

        if (transition == null) {
            throw new StateTransitionDoesNotExistException(mCurrentState.toString(), event.toString());
        }

        // The lookup uses the state current at call time; because the method is synchronized, two
        // concurrent triggers cannot both read the same starting state.
        transition.transit(eventData);
    }

    /**
     * See {@see StateMachine#triggerOrThrow}
     */
    void trigger(TEvent event, Object eventData) {
        try {
            triggerOrThrow(event, eventData);
        } catch (StateTransitionDoesNotExistException e) {
            // Turns the checked exception into FatalError, for callers that treat a missing
            // transition as a programming error.
            throw new FatalError("can't trigger", e);
        }
    }

    void trigger(TEvent event) {
        trigger(event, null);
    }

    private void enterState(TState state) {
        mCurrentState = state;
        mStateChanges.onNext(state);
    }

    private int getTransitionMapKey(TState state, TEvent event) {
        // Example: state ordinal 3 and event ordinal 7 give 3 << 16 | 7 = 196615. The checks keep
        // both ordinals below Short.MAX_VALUE, so the event fits in the low 16 bits and distinct
        // pairs never share a key.
        Util.Assert(state.ordinal() < Short.MAX_VALUE, "State count is too high");
        Util.Assert(event.ordinal() < Short.MAX_VALUE, "Event count is too high");

        // combine the state and event ordinals into a single int key
        return (state.ordinal() << 16 | event.ordinal());
    }

    private class StateTransition {
        private final TState mState;
        private final TransitionAction mTransitionAction;

        private StateTransition(TState state, TransitionAction transitionAction) {
            mState = state;
            mTransitionAction = transitionAction;
        }

        private void transit(Object eventData) {
            TState previousState = getCurrentState();

            // A transition into the state already held is a no-op: nothing is published and the
            // action is not run.
            if (previousState == mState) {
                return;
            }

            // The state is entered before the action runs, so the action sees the new state from
            // getCurrentState and receives the old one as an argument.
            enterState(mState);
            mTransitionAction.call(eventData, previousState);
        }
    }

    public interface TransitionAction<TState> {
        void call(Object eventData, TState fromState);
    }

    /**
     * Collects the target, the from-states and the event; all three must be set before action or
     * noAction registers the transitions.
     */
    class TransitionBuilder {
        private TState mToState;
        private TState[] mFromStates;
        private TEvent mEvent;

        public TransitionBuilder to(TState toState) {
            mToState = toState;
            return this;
        }

        @SafeVarargs
        public final TransitionBuilder from(TState... fromStates) {
            mFromStates = fromStates;
            return this;
        }

        TransitionBuilder withEvent(TEvent event) {
            mEvent = event;
            return this;
        }

        public StateMachine<TState, TEvent> action(TransitionAction action) throws InvalidStateTransitionException {
            Util.AssertNotNull(mToState);
            Util.Assert(mFromStates != null && mFromStates.length > 0);
            Util.AssertNotNull(mEvent);

            return StateMachine.this.transitionTo(mToState, mFromStates, mEvent, action);
        }

        public StateMachine<TState, TEvent> noAction() throws InvalidStateTransitionException {
            return action((eventData, fromState) -> {
            });
        }

        /**
         * The handler variants wrap a duplicate-registration error in FatalError, so declaration
         * chains need no checked-exception handling.
         */
        public StateMachine<TState, TEvent> handler(TransitionAction action) {
            try {
                action(action);
            } catch (InvalidStateTransitionException e) {
                throw new FatalError("State machine transition handler declaration threw exception", e);
            }
            return StateMachine.this;
        }

        public StateMachine<TState, TEvent> handler() {
            try {
                noAction();
            } catch (InvalidStateTransitionException e) {
                throw new FatalError("State machine transition handler declaration threw exception", e);
            }
            return StateMachine.this;
        }
    }
}
