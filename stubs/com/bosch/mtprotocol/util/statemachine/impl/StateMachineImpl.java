package com.bosch.mtprotocol.util.statemachine.impl;

import com.bosch.mtprotocol.util.statemachine.StateMachineDefinition;
import com.bosch.mtprotocol.util.statemachine.exception.StateMachineException;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): a running state machine that starts in the definition's initial state.
 */
public class StateMachineImpl {
    private final StateMachineDefinition definition;
    private String state;

    public StateMachineImpl(StateMachineDefinition definition) {
        this.definition = definition;
        this.state = definition.getInitialState();
    }

    public synchronized String getCurrentState() {
        return state;
    }

    /** Moves to the state the action leads to; throws when the action is not allowed now. */
    public synchronized void performAction(String action) throws StateMachineException {
        String target = definition.getTarget(state, action);
        if (target == null) {
            throw new StateMachineException(action + " is not allowed in " + state);
        }
        state = target;
    }
}
