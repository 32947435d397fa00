package se.telsatia.breeze.common.entry.factor;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.sample.BasicSample;

/**
 * For the interface implemented by {@link Factor} and {@link FactorDescriptor}.
 */
public interface FactorOrDescriptor {
	String getName();

	Float getValue(BasicSample sample);

	/**
	 * The factor's Uid or a {@link FactorDescriptor}'s Uid.
	 */
	String getUid();

	/**
	 * The factor's origUid or a {@link FactorDescriptor}'s origUid.
	 */
	String getOrigUid();

	/**
	 * Creates a copy of the factor with the same Uid
	 */
	Factor cloneKeepId();

	public static FactorOrDescriptor getByUid(String uid, Iterable<? extends FactorOrDescriptor> list) {
		for (FactorOrDescriptor factor : list) {
			// Uid comparison ignores case; the first match in iteration order wins.
			if (factor.getUid().equalsIgnoreCase(uid)) {
				return factor;
			}
		}
		return null;
	}

	public static FactorOrDescriptor getByOrigUid(String origUid, Iterable<? extends FactorOrDescriptor> list) {
		for (FactorOrDescriptor factor : list) {
			// getOrigUid falls back to uid for factors, so items without an origUid match on their
			// own uid.
			if (factor.getOrigUid().equalsIgnoreCase(origUid)) {
				return factor;
			}
		}
		return null;
	}

	/**
	 * Convert {@link FactorList} (a list of {@link Factor}s) to a List of {@link FactorOrDescriptor}.
	 */
	public static List<FactorOrDescriptor> toList(FactorList list) {
		List<FactorOrDescriptor> retval = new ArrayList<FactorOrDescriptor>();
		// Each element is cast; the raw FactorList type gives no compile-time check, so a
		// non-FactorOrDescriptor element throws ClassCastException here.
		for (Object f : list.getList()) {
			retval.add((FactorOrDescriptor) f);
		}
		return retval;
	}
}
