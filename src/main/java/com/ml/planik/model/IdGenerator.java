/*
 * Hands out increasing integer ids from a counter that starts at 1, and reserve lets a loaded id
 * claim its slot so later next() calls skip it. ConfigLoader instead draws fresh ids from DEFAULT
 * and records which stored id each one replaced, so remap can rekey a map from new ids to stored
 * ids.
 */
package com.ml.planik.model;

import java.util.HashMap;
import java.util.Map;

public class IdGenerator {
	public static final IdGenerator DEFAULT = new IdGenerator();

	public static final class ConfigLoader extends IdGenerator {
		private final Map<Integer, Integer> idMap = new HashMap<Integer, Integer>();

		@Override
		public int reserve(final int nextId) {
			final int i = DEFAULT.next();
			if (nextId > 0) {
				idMap.put(i, nextId);
			}
			return i;
		}

		@Override
		public Map<Integer, Object> remap(final Map<Integer, Object> backup) {
			final Map<Integer, Object> map = new HashMap<Integer, Object>();
			for (final Integer key : backup.keySet()) {
				map.put(idMap.get(key), backup.get(key));
			}
			return map;
		}
	}

	private int nextId = 1;

	public int next() {
		return nextId++;
	}

	/**
	 * A positive id is kept and the counter moves past it: with the counter at 5, reserve(9)
	 * returns 9 and sets it to 10, while reserve(3) returns 3 and leaves it alone. Zero or a
	 * negative id gets next().
	 */
	public int reserve(int nextId) {
		if (nextId > 0) {
			if (nextId >= this.nextId) {
				this.nextId = nextId + 1;
			}
		} else {
			nextId = next();
		}
		return nextId;
	}

	public Map<Integer, Object> remap(final Map<Integer, Object> backup) {
		return backup;
	}

	public void reset() {
		nextId = 1;
	}
}
