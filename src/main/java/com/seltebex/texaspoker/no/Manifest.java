/*
 * Exposes one permission name, prefixed with this package, as a constant.
 */
package com.seltebex.texaspoker.no;

public final class Manifest {
  public static final class permission {
    /**
     * Compile-time constant, so referencing code inlines this literal.
     */
    public static final String C2D_MESSAGE = "com.seltebex.texaspoker.no.permission.C2D_MESSAGE";
  }
}
