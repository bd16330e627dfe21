package com.bosch.mtprotocol.util.statemachine.exception;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): a wrong definition, or an action not allowed in the current state.
 */
public class StateMachineException extends Exception {
    public StateMachineException(String message) {
        super(message);
    }
}
