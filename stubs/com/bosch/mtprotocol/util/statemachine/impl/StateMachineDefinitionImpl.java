package com.bosch.mtprotocol.util.statemachine.impl;

import com.bosch.mtprotocol.util.statemachine.StateMachineDefinition;
import com.bosch.mtprotocol.util.statemachine.exception.StateMachineException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the laser meter vendor's MT protocol library (not served here): a state machine definition kept in tables.
 */
public class StateMachineDefinitionImpl implements StateMachineDefinition {
    private final Set<String> actions = new HashSet<>();
    private final Set<String> states = new HashSet<>();
    private final Map<String, String> transitions = new HashMap<>();
    private String initialState;

    @Override
    public void defineAction(String action) {
        actions.add(action);
    }

    @Override
    public void defineState(String state) throws StateMachineException {
        defineState(state, false);
    }

    @Override
    public void defineState(String state, boolean initial) throws StateMachineException {
        if (!states.add(state)) {
            throw new StateMachineException("State defined twice: " + state);
        }
        if (initial) {
            if (initialState != null) {
                throw new StateMachineException("Second initial state: " + state);
            }
            initialState = state;
        }
    }

    @Override
    public void defineTransition(String from, String to, String action) throws StateMachineException {
        if (!states.contains(from) || !states.contains(to) || !actions.contains(action)) {
            throw new StateMachineException("Undefined state or action in " + from + " -" + action + "-> " + to);
        }
        if (transitions.put(from + '\n' + action, to) != null) {
            throw new StateMachineException("Transition defined twice: " + from + " -" + action + "->");
        }
    }

    @Override
    public String getInitialState() {
        return initialState;
    }

    @Override
    public String getTarget(String from, String action) {
        return transitions.get(from + '\n' + action);
    }
}
