/*
 * Declares an empty interface with no methods, usable only as a type marker.
 */
package ai.nreal.glasses.control;

public interface ControlMarker{

}
