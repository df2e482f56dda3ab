/*
 * Holds one process-wide list of Azure entitlements in static fields, and every read and write
 * takes lockObj, so load, cache, clear and getEntitlements never see each other half done.
 */
package branobex.plugin.launcher.microsoft.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AzureEntitlementsCache {

	private static Object lockObj = new Object();
	
	private static List<AzureEntitlement> entitlements = new ArrayList<AzureEntitlement>();
	
	/**
	 * Clearing and refilling happen under one hold of lockObj, so a reader sees either the old
	 * list or the whole new one.
	 */
	public static void load(List<AzureEntitlement> entitlements) {
		
		synchronized(lockObj) {
		
			clear();
			AzureEntitlementsCache.entitlements.addAll(entitlements);
		}
	}
	
	/**
	 * Appends without a duplicate check, so the same entitlement can be cached twice.
	 */
	public static void cache(AzureEntitlement entitlement) {
		
		synchronized(lockObj) {
			AzureEntitlementsCache.entitlements.add(entitlement);
		}
		
	}
	
	/**
	 * Returns a read-only copy, so later loads or appends do not change what the caller holds.
	 */
	public static List<AzureEntitlement> getEntitlements() {
		synchronized(lockObj) {
			return Collections.unmodifiableList(new ArrayList<AzureEntitlement>(AzureEntitlementsCache.entitlements));
		}
	}
	
	public synchronized static void clear() {
		
		synchronized(lockObj) {
			AzureEntitlementsCache.entitlements.clear();
			AzureEntitlementsCache.entitlements = new ArrayList<AzureEntitlement>();
		}
	}	
	
}
