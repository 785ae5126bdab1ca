/*
 * Stand-in, under a descriptive name, for the OAK library's interface of a section adapter's
 * items, which is not served: an item names the section that it belongs to.
 */
package oak;

public interface Sectionable {
    String getSection();
}
