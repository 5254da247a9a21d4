package jeus.jms.common;

import java.util.HashMap;
import java.util.Map;

import jeus.jms.common.comm.IntermediateMessageAssembler;

/**
 * Tracks messages still being reassembled, keyed by partial ID. The map is a plain HashMap with no
 * locking of its own.
 */
public class MessageAssembler {
	
	private final Map<Integer, IntermediateMessageAssembler> assemblers = new HashMap<Integer, IntermediateMessageAssembler>();
	
	/**
	 * NOTES: This method must be called inside the {@link #assemblers} lock.
	 * 
	 * @param partialId Partial assembly ID
	 * @return Corresponding message assembler object or <code>null</code> if
	 * not exists
	 */
	public IntermediateMessageAssembler getMessageAssembler(int partialId) {
		return assemblers.get(partialId);
	}
	
	/**
	 * NOTES: This method must be called inside the {@link #assemblers} lock.
	 * 
	 * @param partialId Partial assembly ID
	 * @param assembler Corresponding message assembler
	 */
	public void addMessageAssembler(int partialId, IntermediateMessageAssembler assembler) {
		// An existing assembler for the same ID is replaced without being cleared.
		assemblers.put(partialId, assembler);
	}
	
	/**
	 * NOTES: This method must be called inside the {@link #assemblers} lock.
	 * 
	 * @param partialId Partial assembly ID
	 */
	public void removeMessageAssembler(int partialId) {
	    assemblers.remove(partialId);
	}
	
	/**
	 * Clears all assemblers that has not finished reassembling.
	 */
	public void removeAssemblers() {
		// Each unfinished assembler is cleared before the map is emptied, so its collected parts
		// are released.
		for (IntermediateMessageAssembler assembler : assemblers.values()) {
			assembler.clear();
		}
		assemblers.clear();
	}

}
