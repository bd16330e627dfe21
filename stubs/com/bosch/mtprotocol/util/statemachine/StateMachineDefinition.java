package com.bosch.mtprotocol.util.statemachine;

import com.bosch.mtprotocol.util.statemachine.exception.StateMachineException;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): the states, actions and transitions of a state machine.
 */
public interface StateMachineDefinition {
    void defineAction(String action);

    void defineState(String state) throws StateMachineException;

    /** The initial state is the one a new machine starts in. */
    void defineState(String state, boolean initial) throws StateMachineException;

    void defineTransition(String from, String to, String action) throws StateMachineException;

    String getInitialState();

    /** The state the action leads to from the given one, or null when it is not allowed there. */
    String getTarget(String from, String action);
}
