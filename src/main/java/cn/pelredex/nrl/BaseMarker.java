/*
 * Empty abstract base class with no fields or methods.
 */
package cn.pelredex.nrl;

public abstract class BaseMarker {

}
