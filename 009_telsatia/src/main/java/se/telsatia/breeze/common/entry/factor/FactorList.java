package se.telsatia.breeze.common.entry.factor;

import java.util.Iterator;
import java.util.List;

/**
 * For the interface implemented by {@link CategoryList} and {@link PropertyList}. This is so that its clients can
 * work with either one in a generic matter; just F is replaced accordingly.
 */
public interface FactorList<F extends Factor> extends Iterable<F> {
	@Override
	Iterator<F> iterator();

	List<F> getList();

	F get(int index);

	/**
	 * Takes any Factor, not only F, so callers may ask about a factor of the other kind and get
	 * -1.
	 */
	int indexOf(Factor factor);

	int size();

	void clear();

	F getByUid(String uid);

	F getByOrigUid(String origUid);

	F getByName(String name);
	
	/**
	 * True when getByName finds a factor; how names match is up to the implementation.
	 */
	default boolean hasName(String name) {
		return getByName(name) != null;
	}

}
