package ua.beldalin.owlsguard.models.impl;

/**
 * Single abstract method, so a lambda or method reference can implement it.
 */
@FunctionalInterface
public interface OwlsConsumer {

	/**
	 * @return true if consumer was activated successfully, otherwise false
	 */
	public boolean activate();
	
}
