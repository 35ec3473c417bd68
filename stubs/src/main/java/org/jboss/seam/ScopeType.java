// Stand-in for Seam 2's ScopeType: only the scopes this project names, plus EVENT (the scope of a
// component without @Scope) and UNSPECIFIED (an @Out without a scope goes to the component's own).
package org.jboss.seam;

/**
 * The contexts a component or an outjected value can live in.
 */
public enum ScopeType {
    EVENT,
    CONVERSATION,
    SESSION,
    APPLICATION,
    UNSPECIFIED
}
