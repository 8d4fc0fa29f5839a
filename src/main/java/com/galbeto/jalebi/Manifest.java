/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant for code use.
 */
package com.galbeto.jalebi;

final public class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.galbeto.jalebi.permission.C2D_MESSAGE";
	}
}
