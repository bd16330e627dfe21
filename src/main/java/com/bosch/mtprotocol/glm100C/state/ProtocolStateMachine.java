/*
 * Builds the transition table for the protocol's master and slave roles and hands it to every
 * ProtocolStateMachine instance. The table is built lazily, once, under a class lock and then
 * shared. From NOT_INITIALIZED a side becomes master or slave. A master cycles through ready,
 * sending and receiving, while a slave moves between listening and receiving. Roles switch, and
 * RESET applies, only from the two idle states MASTER_READY and SLAVE_LISTENING.
 */
package com.bosch.mtprotocol.glm100C.state;

import com.bosch.mtprotocol.util.statemachine.StateMachineDefinition;
import com.bosch.mtprotocol.util.statemachine.exception.StateMachineException;
import com.bosch.mtprotocol.util.statemachine.impl.StateMachineImpl;

/**
 * State machine of MT protocol.
 * 
 */
public class ProtocolStateMachine extends StateMachineImpl {

	// actions
	private static final String INITIALIZE_MASTER = "INITIALIZE_MASTER";
	private static final String INITIALIZE_SLAVE = "INITIALIZE_SLAVE";
	private static final String SWITCH_TO_SLAVE = "SWITCH_TO_SLAVE";
	private static final String SWITCH_TO_MASTER = "SWITCH_TO_MASTER";
	private static final String SEND_START = "SEND_START";
	private static final String SEND_FINISH = "SEND_FINISH";
	private static final String RECEIVE_START = "RECEIVE_START";
	private static final String RECEIVE_FINISH = "RECEIVE_FINISH";
	private static final String RESEND = "RESEND";
	private static final String SEND_ERROR_FRAME = "SEND_ERROR_FRAME";
	private static final String SET_TIMEOUT = "SET_TIMEOUT";
	private static final String RESET = "RESET";

	// states
	private static final String NOT_INITIALIZED = "NOT_INITIALIZED";
	private static final String MASTER_READY = "MASTER_READY";
	private static final String MASTER_SENDING = "MASTER_SENDING";
	private static final String MASTER_RECEIVING = "MASTER_RECEIVING";
	private static final String SLAVE_LISTENING = "SLAVE_LISTENING";
	private static final String SLAVE_RECEIVING = "SLAVE_RECEIVING";

	/**
	 * Null until the first constructor call; after that, all instances share this one definition.
	 */
	private static StateMachineDefinition stateMachine;

	public ProtocolStateMachine() {
		// The first instance built triggers construction of the shared definition.
		super(getStateMachine());
	}

	/**
	 * Defines protocol state machine.
	 * 
	 * @return the shared state machine definition
	 */
	private static synchronized StateMachineDefinition getStateMachine() {
		// The method is synchronized, so concurrent first constructions still build the definition
		// exactly once.
		if (stateMachine == null) {
			stateMachine = new com.bosch.mtprotocol.util.statemachine.impl.StateMachineDefinitionImpl();
			// define actions
			stateMachine.defineAction(INITIALIZE_MASTER);
			stateMachine.defineAction(INITIALIZE_SLAVE);
			stateMachine.defineAction(SWITCH_TO_SLAVE);
			stateMachine.defineAction(SWITCH_TO_MASTER);
			stateMachine.defineAction(SEND_START);
			stateMachine.defineAction(SEND_FINISH);
			stateMachine.defineAction(RECEIVE_START);
			stateMachine.defineAction(RECEIVE_FINISH);
			stateMachine.defineAction(RESEND);
			stateMachine.defineAction(SEND_ERROR_FRAME);
			stateMachine.defineAction(SET_TIMEOUT);
			stateMachine.defineAction(RESET);
			try {
				// define states
				stateMachine.defineState(NOT_INITIALIZED,
						true);
				stateMachine.defineState(MASTER_READY);
				stateMachine.defineState(MASTER_SENDING);
				stateMachine.defineState(MASTER_RECEIVING);
				stateMachine.defineState(SLAVE_LISTENING);
				stateMachine.defineState(SLAVE_RECEIVING);

				// define transitions
				stateMachine.defineTransition(NOT_INITIALIZED,
						MASTER_READY, INITIALIZE_MASTER);

				stateMachine.defineTransition(NOT_INITIALIZED,
						SLAVE_LISTENING, INITIALIZE_SLAVE);

				// Switching roles is defined only between the idle states, so neither side can
				// change role in the middle of an exchange.
				stateMachine.defineTransition(MASTER_READY,
						SLAVE_LISTENING, SWITCH_TO_SLAVE);

				stateMachine.defineTransition(SLAVE_LISTENING,
						MASTER_READY, SWITCH_TO_MASTER);

				// Master cycle, for example: SEND_START goes to MASTER_SENDING, SEND_FINISH to
				// MASTER_RECEIVING, and RECEIVE_FINISH back to MASTER_READY.
				stateMachine
						.defineTransition(MASTER_READY, MASTER_SENDING, SEND_START);

				stateMachine.defineTransition(MASTER_SENDING,
						MASTER_RECEIVING, SEND_FINISH);

				stateMachine.defineTransition(SLAVE_LISTENING,
						SLAVE_RECEIVING, RECEIVE_START);

				stateMachine.defineTransition(SLAVE_RECEIVING,
						SLAVE_LISTENING, RECEIVE_FINISH);

				// RECEIVE_FINISH is also used by the slave; the target depends on the current
				// state: MASTER_READY from here, SLAVE_LISTENING from SLAVE_RECEIVING.
				stateMachine.defineTransition(MASTER_RECEIVING,
						MASTER_READY, RECEIVE_FINISH);

				// A resend goes straight from receiving back to sending without passing through
				// MASTER_READY.
				stateMachine.defineTransition(MASTER_RECEIVING,
						MASTER_SENDING, RESEND);

				// SET_TIMEOUT returns a busy state to its role's idle state: MASTER_SENDING and
				// MASTER_RECEIVING go to MASTER_READY, and SLAVE_RECEIVING goes to
				// SLAVE_LISTENING.
				stateMachine.defineTransition(MASTER_SENDING,
						MASTER_READY, SET_TIMEOUT);

				stateMachine.defineTransition(MASTER_RECEIVING,
						MASTER_READY, SET_TIMEOUT);

				stateMachine.defineTransition(SLAVE_RECEIVING,
						SLAVE_LISTENING, SET_TIMEOUT);

				// RESET is defined only from the two idle states, so a side in the middle of an
				// exchange must first finish or time out.
				stateMachine
						.defineTransition(SLAVE_LISTENING, NOT_INITIALIZED, RESET);

				stateMachine
						.defineTransition(MASTER_READY, NOT_INITIALIZED, RESET);
			} catch (StateMachineException exception) {
				// A definition error becomes unchecked, so it propagates out of the constructor.
				throw new RuntimeException("Can't define a state machine",
						exception);
			}
		}
		return stateMachine;
	}
}
