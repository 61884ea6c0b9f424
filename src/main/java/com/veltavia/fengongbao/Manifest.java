package com.veltavia.fengongbao;

public final class Manifest {

	// Declare package permission with a unique name.
	public static final class permission {
		public static final String integrate="getui.permission.GetuiService.com.HBuilder.integrate";
	}
}
