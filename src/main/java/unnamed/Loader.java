/*
 * Adds no members to Loadable; it only gives that type another name.
 */
package unnamed;

public interface Loader extends Loadable
{

}
