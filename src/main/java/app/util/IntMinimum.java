/*
 * Empty public subclass that lets other packages call the package-private parent's static
 * minUnsigned as IntMinimum.minUnsigned.
 */
package app.util;

public abstract class IntMinimum extends UnsignedIntMath {
}
