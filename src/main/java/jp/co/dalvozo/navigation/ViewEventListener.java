/*
 * Declares a listener that checks, handles and clears integer-coded view events.
 */
package jp.co.dalvozo.navigation;

public interface ViewEventListener
{
	public abstract boolean canHandle(int event);
	
	public abstract void handle(int event);
	
	public abstract void clear();
}
