/*
 * Exposes the app's C2D_MESSAGE permission name as a static string constant.
 */
package com.brideno.core;

public final class Manifest {
	
	public static final class permission {
		public static final String C2D_MESSAGE = "com.brideno.ExampleApp.permission.C2D_MESSAGE";
	}
	
}
