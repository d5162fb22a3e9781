/*
 * An empty interface: implementing it adds no methods or behaviour.
 */
package net.lorletor;

public interface UpdateableFragment {
}
