package com.jaltatia.vsp.webconsole.services.stateofhealth;

/**
 * A MatchRuleTuple represents a type group matching rule, as specified in the
 * state-of-health match rules file.
 *
 */
public class MatchRuleTuple {

	/** envType. */
	private String envType = null;

	/** matchRule. */
	private MatchRule matchRule = null;

	/** group. */
	private String group = null;

	/**
	 * match types.
	 */
	public enum MatchRule {

		/** EQUALS. */
		EQUALS,

		/** CONTAINS. */
		CONTAINS,

		/** STARTSWITH. */
		STARTSWITH
	}

	/**
	 * Instantiates a new match rule tuple.
	 *
	 * @param etype
	 *            the etype
	 * @param mstring
	 *            the mstring
	 * @param gstring
	 *            the gstring
	 */
	public MatchRuleTuple(String etype, String mstring, String gstring) {

		// Built from one "type:match:group" line of the match rules file; envType and group are
		// stored as given.
		envType = etype;

		// A missing or unrecognised match word falls back to EQUALS. Recognised words are compared
		// ignoring case, so "CONTAINS" and "contains" both give CONTAINS.
		if (mstring == null) {
			matchRule = MatchRule.EQUALS;
		} else {

			if (mstring.equalsIgnoreCase("contains")) {
				matchRule = MatchRule.CONTAINS;
			} else if (mstring.equalsIgnoreCase("startsWith")) {
				matchRule = MatchRule.STARTSWITH;
			} else {
				matchRule = MatchRule.EQUALS;
			}
		}
		group = gstring;
	}

	/**
	 * Gets the env type.
	 *
	 * @return the env type
	 */
	public String getEnvType() {
		return envType;
	}

	/**
	 * Gets the match rule.
	 *
	 * @return the match rule
	 */
	public MatchRule getMatchRule() {
		return matchRule;
	}

	/**
	 * Gets the group.
	 *
	 * @return the group
	 */
	public String getGroup() {
		return group;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "type = " + envType + ", match = " + matchRule + ", group = "
				+ group;
	}

}
